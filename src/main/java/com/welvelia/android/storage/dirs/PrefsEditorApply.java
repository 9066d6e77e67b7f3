package com.welvelia.android.storage.dirs;

import android.content.SharedPreferences;

/**
 * Sauvegarde asynchrone des préférences (SDK &gt;= GINGERBREAD).
 */
public class PrefsEditorApply {

	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
