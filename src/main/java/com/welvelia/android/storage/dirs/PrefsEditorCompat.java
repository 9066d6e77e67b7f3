/*
 * Saves a SharedPreferences editor's changes, delegating to PrefsEditorApply when
 * Platform.editorApplySupported is true and calling commit() otherwise.
 */
package com.welvelia.android.storage.dirs;

import android.content.SharedPreferences;

import com.welvelia.android.compat.Platform;

public class PrefsEditorCompat {
	
	/**
	 * Sauvegarde les préférences
	 */
	public static void applyEditor(SharedPreferences.Editor editor) {
		
		if (Platform.editorApplySupported) {
			PrefsEditorApply.apply(editor);
		}
		else {
			editor.commit();
		}
	}
}
