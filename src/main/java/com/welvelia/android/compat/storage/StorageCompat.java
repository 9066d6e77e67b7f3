package com.welvelia.android.compat.storage;

import android.content.Context;
import android.os.Build;

import com.welvelia.android.compat.Platform;

/**
 * Classe centralisant l'expression des méthodes spécifiques pour la gestion
 * des répertoires et fichiers spécifiques à l'application.
 */
public class StorageCompat {
	
	/**
	 * Indique que le SDK supporte 'Externalized Storage'
	 * <p>
	 * Version SDK >= FROYO
	 */
	public static final boolean externalDirSupported;
	
	/**
	 * Numéro de version SDK courante
	 */
	public static final int sdkVersion;
	
	static {
		sdkVersion = Platform.getSdkVersion();
		
		externalDirSupported = (sdkVersion >= Build.VERSION_CODES.FROYO);
	}
	
	/**
	 * Retourne le lien absolu au répertoire de cache général
	 * 
	 * @param context Activity context
	 * @return Lien au répertoire de cache ou null si le 'cache' externe n'est pas supporté
	 */
	public static String getCacheDirectory(Context context) {
		
		if (externalDirSupported) {
			return FroyoStorage.getCacheDirectory(context);
		}
		return null;
	}

}
