package com.welvelia.android.config.settings;

import android.content.Context;

import com.welvelia.android.device.identity.ApplicationPrefs;

/**
 * The application's settings store: ApplicationPrefs under a type of its own, as SecureStore is.
 */
public class SettingsStore extends ApplicationPrefs {

	public SettingsStore(Context context) {
		super(context);
	}

}
