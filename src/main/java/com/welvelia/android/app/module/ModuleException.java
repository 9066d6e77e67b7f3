/*
 * Module failure passing the fixed code -200 and its message to AppManagerException.
 */
package com.welvelia.android.app.module;

import com.welvelia.android.appmanager.AppManagerException;

public class ModuleException extends AppManagerException {

	public ModuleException(String string) {
		super(-200, string);
	}

}
