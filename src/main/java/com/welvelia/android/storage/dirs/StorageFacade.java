package com.welvelia.android.storage.dirs;

import android.content.Context;
import android.os.Build;

import com.welvelia.android.compat.Platform;

import java.io.File;

public class StorageFacade {
	
	/**
	 * Numéro de version SDK courante
	 */
	public static final int sdkVersion;
	
	/**
	 * Indique que le SDK supporte 'Externalized Storage'
	 * <p>
	 * Version SDK >= FROYO
	 */
	public static final boolean externalDirSupported;
	
	
	/**
	 * Répertoire servant au stockage des images
	 */
	public static final String picturesPath;
	/**
	 * Répertoire servant au stockage des fichiers multimedia téléchargés
	 */
	public static final String downloadPath;
	/**
	 * Répertoire servant au stockage des photos de l'appareil courant
	 */
	public static final String dcimPath;
	
	/**
	 * Répertoire servant au stockage des fichiers de podcasts téléchargés
	 */
	public static final String podcastsPath;
	/**
	 * Répertoire servant au stockage des fichiers de sonnerie téléchargé
	 */
	public static final String ringtonesPath;
	/**
	 * Répertoire servant au stockage des fichiers de sons de notification
	 */
	public static final String notificationsPath;
	/**
	 * Répertoire servant au stockage des fichiers de sons d'alarme
	 */
	public static final String alarmsPath;
	
	/**
	 * Répertoire servant au stockage des films téléchargés
	 */
	public static final String moviesPath;

	/**
	 * Répertoire servant au stockage des fichiers de musique téléchargé
	 */
	public static final String musicPath; 
	
	static {

		sdkVersion = Platform.getSdkVersion();
		
		// Externalized storage supported: >= SDK8
		externalDirSupported = (sdkVersion >= Build.VERSION_CODES.FROYO);
		
		moviesPath = 		externalDirSupported ? StoragePaths.moviesPath : 		"/Movies";
		musicPath = 		externalDirSupported ? StoragePaths.musicPath : 		"/Music";

		picturesPath = 		externalDirSupported ? StoragePaths.picturesPath : 	"/Pictures";
		downloadPath = 		externalDirSupported ? StoragePaths.downloadPath : 	"/Download";
		dcimPath = 			externalDirSupported ? StoragePaths.dcimPath : 		"/DCIM";

		podcastsPath = 		externalDirSupported ? StoragePaths.podcastsPath : 		"/Podcasts";
		ringtonesPath = 	externalDirSupported ? StoragePaths.ringtonesPath : 		"/Ringtones";
		notificationsPath = externalDirSupported ? StoragePaths.notificationsPath : 	"/Notifications";
		
		alarmsPath = 		externalDirSupported ? StoragePaths.alarmsPath : 			"/Alarms";
	}
	
	/**
	 * Retourne le lien absolu au sous-répertoire de cache ou 'cache' externe
	 */
	public static File getCacheDirectory(Context context) {

		if (externalDirSupported) {
			return StoragePaths.getCacheDirectory(context);
		}
		return StoragePaths.getCacheDirectory(context);
	}
	
	/**
	 * Retourne le lien absolu au sous-répertoire de fichiers interne ou 'files' externe
	 */
	public static File getFilesDirectory(Context context, String extraPath) {

		if (externalDirSupported) {
			return StoragePaths.getFilesDirectory(context, extraPath);
		}
		return StoragePaths.getFilesDirectory(context, extraPath);
	}
	
	/**
	 * Retourne le lien absolu sur le stockage interne ou 'external' si supporté
	 */
	public static File getExternalStorageFile(Context context, String extraPath) {
		
		if (externalDirSupported) {
			return StoragePaths.getExternalStorageFile(context, extraPath);
		}
		return StoragePaths.getExternalStorageFile(context, extraPath);		
	}
	
	/**
	 * Retourne le lien absolu à un fichier du stockage de base de données de l'application
	 */
	public static File getDatabaseFile(Context context, String extraPath) {
		
		if (externalDirSupported) {
			return StoragePaths.getDatabaseFile(context, extraPath);
		}
		return StoragePaths.getDatabaseFile(context, extraPath);		
	}
}
