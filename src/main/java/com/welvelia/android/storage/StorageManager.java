package com.welvelia.android.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;

import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.storage.dirs.PrefsEditorCompat;
import com.welvelia.android.storage.dirs.StorageFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Chooses between the app's private database location and the external-storage location, keeps the
 * last known storage state in preferences, and reports writeability changes to the callback.
 */
public class StorageManager {

    /**
     * Tag pour les Log
     */
    protected static final String TAG = StorageManager.class.getSimpleName();

    // Variables liees au stockage
    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;
    private final StorageCallback callback;
    private boolean externalAvailable = false;
    private boolean externalWriteable = false;
    private boolean forceInternal = false;
    private final BaseApplication context;

    private Boolean registered = false;

   private  BroadcastReceiver mediaReceiver ;
    public StorageManager (BaseApplication context, StorageCallback callback) {
        this.context = context;
        this.callback = callback;
        // The preferences file is named after the package and opened in mode 0 (private); this
        // file holds all three stored flags.
        this.prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        this.externalAvailable = this.prefs.getBoolean("ExternalStorageAvailable", false);
        this.externalWriteable = this.prefs.getBoolean("ExternalStorageWriteable", false);
        // With nothing stored, external storage counts as unavailable and internal storage is
        // forced, so a fresh install uses the private database path.
        this.forceInternal = this.prefs.getBoolean("ForceInternalStorage", true);
    }

    /**
     * Copie d'un fichier source vers un fichier de destination.
     * 
     * @param sourceFile
     *            Fichier source
     * @param destFile
     *            Fichier destination
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Loops until the accumulated count reaches the size read once below, each call writing
            // where the previous one ended; an empty source leaves after a single zero-byte call.
            long count = 0;
            long size = source.size();              
            while((count += destination.transferFrom(source, count, size-count))<size);
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Returns the database file for the current mode, first moving an existing file from the other
     * location. The internal path applies when internal storage is forced or external storage is
     * not writeable.
     */
    public File getDatabaseFile(String databaseName) {
        // Fichier accessible directement sur la partition applicative
        File privateFile = context.getDatabasePath(databaseName);

        // Fichier sur la carte SD
        File externalFile = StorageFacade.getDatabaseFile(context, databaseName);
        File databaseFile = null;

        if (forceInternal || !externalWriteable) {
            // An external file is moved only when no private file exists yet. A rename is tried
            // first, then a copy; a failed copy is removed and the external file kept.
            if (externalFile.exists()) {
                // Basculement de la BDD sur la partie applicative
                // Si destination existe aucun perte de donnees
                if (!privateFile.exists() && !externalFile.renameTo(privateFile)) {
                    try {
                        copyFile(externalFile, privateFile);
                    }
                    catch (Exception e) {
                        privateFile.delete();
                        return externalFile;
                    }
                }
                // Deleted once the rename or the copy took place, or when a private file was there.
                externalFile.delete();
                databaseFile = privateFile;
            }
            else {
                databaseFile = privateFile;
            }
        }
        else {
            // Basculement de la BDD sur la carte SD
            if (privateFile.exists()) {
                // Si destination existe aucun perte de donnees
                if (!externalFile.exists() && !privateFile.renameTo(externalFile)) {
                    try {
                        copyFile(privateFile, externalFile);
                    }
                    catch (Exception e) {
                        // The failed copy is removed and the private file kept.
                        externalFile.delete();
                        return privateFile;
                    }
                }
                // Deleted once the rename or the copy took place, or when an external file was there.
                privateFile.delete();
                databaseFile = externalFile;

            }
            else {
                databaseFile = externalFile;
            }
        }
        return databaseFile;
    }

    /**
     * Demarre la surveillance des etats de la memoire externe
     */
    public void startMonitoring() {
        // Does nothing while internal storage is forced, so no receiver is ever registered in that
        // mode.
        if (!forceInternal) {
            synchronized (registered) {
                // Registers only once; later calls do nothing until stopMonitoring clears the
                // flag.
                if (!registered) {

                    mediaReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive (Context context, Intent intent) {
                            refreshStorageState();
                        }
                    };

                    // Monitor external-media add and remove changes
                    IntentFilter intentFilter = new IntentFilter();
                    // Only mount and removal broadcasts are received; other state changes are seen
                    // on the next refresh, e.g. from isUsingExternalStorage.
                    intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                    intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
                    context.registerReceiver(mediaReceiver, intentFilter);

                    // Reads the state at once rather than waiting for a broadcast; this call may
                    // fire a callback immediately.
                    refreshStorageState();
                    registered = true;
                }
            }
        }
    }

    /**
     * Permet de notifier la presence d'une carte SD ou d'une utilisation forcee de la memoire interne
     * 
     * @param aForceInternal true si la carte SD doit etre ignoree, sinon false
     */
    public void setForceInternal (boolean aForceInternal) {
        // Must run before the flag is set, because stopMonitoring does nothing once forceInternal
        // is true.
        if (aForceInternal) {
            // Coupe le suivi de la carte SD
            stopMonitoring();
        }

        this.forceInternal = aForceInternal;
        // Stored so that the next StorageManager starts in the same mode.
        editor.putBoolean("ForceInternalStorage", forceInternal);

        PrefsEditorCompat.applyEditor(editor);

    }

    /**
     * Arret de la surveillance des etats de la memoire externe
     */
    public void stopMonitoring() {
        // Does nothing when internal storage is forced, so callers that switch modes stop
        // monitoring first.
        if (!forceInternal) {        
            synchronized (registered) {
                if (registered) {
                    context.unregisterReceiver(mediaReceiver);
                    // The last known states are saved so that a new instance starts from them.
                    editor.putBoolean("ExternalStorageAvailable", externalAvailable);
                    editor.putBoolean("ExternalStorageWriteable", externalWriteable);
                    PrefsEditorCompat.applyEditor(editor);
                    registered = false;
                }
            }
        }
    }

    /**
     * Refreshes on every call, so it can trigger callbacks. It returns false whenever internal
     * storage is forced, whatever the media state.
     */
    public boolean isUsingExternalStorage () {
        refreshStorageState();
        return !forceInternal && externalWriteable;
    }

    /**
     * Methode requete de l'acces a la carte SD.
     */
    void refreshStorageState () {

        // Previous values kept to detect transitions.
        final boolean lastExternalAvailableState = externalAvailable;
        final boolean lastExternalWriteableState = externalWriteable;

        final String state = Environment.getExternalStorageState();

        // Mounted means read/write; read-only means available but not writeable; every other state
        // means neither.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            this.externalAvailable = this.externalWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            this.externalAvailable = true;
            this.externalWriteable = false;
        }
        else {
            // Something else is wrong. It may be one of many other states, but all we need to
            // know is we can neither read nor write
            this.externalAvailable = this.externalWriteable = false;
        }

        // notifications
        if (lastExternalWriteableState && !externalWriteable) {
            callback.onExternalStorageUnavailable();
        }

        // Fires only when the media was not available before. A change from read-only to mounted
        // does not fire, because available was already true.
        if (!lastExternalAvailableState && externalWriteable) {
            callback.onExternalStorageAvailable();
        }

    }

    /**
     * Unregisters the receiver if it is still registered; this runs on the finalizer thread at
     * collection time.
     */
    @Override
    public void finalize () {
        this.stopMonitoring();
        
    }
}
