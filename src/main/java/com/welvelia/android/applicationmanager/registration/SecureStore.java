/*
 * Exposes ApplicationPrefs in this package; its only constructor passes the Context to the
 * superclass.
 */
package com.welvelia.android.applicationmanager.registration;

import android.content.Context;

import com.welvelia.android.device.identity.ApplicationPrefs;

public class SecureStore extends ApplicationPrefs {

	public SecureStore(Context context) {
		super(context);
	}

}
