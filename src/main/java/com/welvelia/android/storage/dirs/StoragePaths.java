package com.welvelia.android.storage.dirs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Classe centralisant le stockage des répertoires et fichiers spécifiques à l'application.
 * 
 */
public class StoragePaths {
	
	/**
	 * Sous-répertoire de base à la gestion du contenu de l'application.
	 */
	private static final String androidDataPath = "/Android/data/";
	
	/**
	 * Suffixe pour le sous-répertoire 'cache'
	 */
	private static final String cacheSuffix = "/cache";
	/**
	 * Suffixe pour le sous-répertoire 'files'
	 */
	private static final String filesSuffix = "/files";
	/**
	 * Suffixe pour le sous-répertoire 'databases'
	 */
	private static final String databasesSuffix = "/databases";
	
	/**
	 * Répertoire servant au stockage des films téléchargés
	 */
	public static final String moviesPath = "/Movies";
	/**
	 * Répertoire servant au stockage des fichiers de musique téléchargé
	 */
	public static final String musicPath = "/Music"; 
	/**
	 * Répertoire servant au stockage des images
	 */
	public static final String picturesPath = "/Pictures";
	/**
	 * Répertoire servant au stockage des fichiers multimedia téléchargés
	 */
	public static final String downloadPath = "/Download";
	/**
	 * Répertoire servant au stockage des photos de l'appareil courant
	 */
	public static final String dcimPath = "/DCIM";
	/**
	 * Répertoire servant au stockage des fichiers de podcasts téléchargés
	 */
	public static final String podcastsPath = "/Podcasts";
	/**
	 * Répertoire servant au stockage des fichiers de sonnerie téléchargé
	 */
	public static final String ringtonesPath = "/Ringtones";
	/**
	 * Répertoire servant au stockage des fichiers de sons de notification
	 */
	public static final String notificationsPath = "/Notifications";
	/**
	 * Répertoire servant au stockage des fichiers de sons d'alarme
	 */
	public static final String alarmsPath = "/Alarms";
	
	/**
	 * Retourne le lien absolu au sous-répertoire de cache
	 * @param context Activity context
	 * @return Lien au répertoire de cache
	 */
	public static File getCacheDirectory(Context context) {
	
		String filePath;
		String root;
		File externalFile;
		
		filePath = context.getPackageName();
		root = StoragePaths.getExternalStorageRoot();
		filePath = root + androidDataPath + filePath + cacheSuffix; 
		
		externalFile = new File(filePath);
		externalFile.mkdirs();
		
		return externalFile;
	}
	
	/**
	 * Retourne le lien absolu au sous-répertoire de fichiers
	 * @param context Activity context
	 * @return Lien au répertoire de fichiers
	 */
	public static File getFilesDirectory(Context context, String extraPath) {

		String filePath;
		String root;
		File externalFile;
		
		filePath = context.getPackageName();
		root = StoragePaths.getExternalStorageRoot();
		filePath = root + androidDataPath + filePath + filesSuffix; 
		
		if (extraPath != null) {
			filePath += extraPath;
		}
		
		externalFile = new File(filePath);
		externalFile.mkdirs();
		
		return externalFile;
	}
	
	/**
	 * Retourne le lien absolu au répertoire de base pour le stockage externe
	 * @return Lien au répertoire de base
	 */
	public static String getExternalStorageRoot() {

		if (Build.MODEL.equalsIgnoreCase("GT-P1000")) {
			return "/mnt/sdcard/external_sd";
		}
		
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * Retourne le lien absolu au sous-répertoire de base de données
	 * @param context Activity context
	 * @return Lien au répertoire de données
	 */
	public static File getDatabasesDirectory(Context context) {

		String filePath;
		String root;
		File externalFile;
		
		filePath = context.getPackageName();
		root = StoragePaths.getExternalStorageRoot();
		filePath = root + androidDataPath + filePath + databasesSuffix; 
		
		externalFile = new File(filePath);
		externalFile.mkdirs();
		
		return externalFile;
	}
	
	/**
	 * Retourne un lien absolu à un sous-répertoire spécifique au stockage externe.
	 * <p>
	 * Note: si le sous-répertoire n'existe pas, il sera créé
	 * @param context Activity context
	 * @param extraPath Sous-répertoire propre à l'application
	 */
	public static File getExternalStorageFile(Context context, String extraPath) {

		String filePath;
		String root;
		File externalFile;
		
		root = StoragePaths.getExternalStorageRoot();
		filePath = root;
		
		if (extraPath != null) {
			filePath += extraPath;
		}
		
		externalFile = new File(filePath);
		externalFile.mkdirs();
		
		return externalFile;
	}

	/**
	 * Retourne un fichier pour un fichier de base de données
	 * @param extraPath Nom du fichier de base de données
	 */
	public static File getDatabaseFile(Context context, String extraPath) {

		String filePath;
		File externalFile;
		
		filePath = StoragePaths.getDatabasesDirectory(context) + "/" + extraPath;
		
		externalFile = new File(filePath);
		
		return externalFile;
	}
}
