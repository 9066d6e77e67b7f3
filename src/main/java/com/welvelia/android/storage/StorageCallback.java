package com.welvelia.android.storage;

/**
 * Interface de gestion de disponibilite de la carte SD externe
 */
public interface StorageCallback {

    /**
     * La carte SD est activee
     */
    public void onExternalStorageAvailable();

    /**
     * Carte SD desactivee
     */
    public void onExternalStorageUnavailable();

}
