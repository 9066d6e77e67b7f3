package com.welvelia.android.compat.storage;

import android.content.Context;

import java.io.File;

/**
 * Accès au stockage externe propre à l'application (SDK &gt;= FROYO).
 */
public class FroyoStorage {

	/**
	 * Retourne le lien absolu au répertoire de cache externe de l'application
	 *
	 * @return Lien au répertoire ou null si le stockage externe n'est pas disponible
	 */
	public static String getCacheDirectory(Context context) {
		File dir = context.getExternalCacheDir();
		return dir != null ? dir.getAbsolutePath() : null;
	}
}
