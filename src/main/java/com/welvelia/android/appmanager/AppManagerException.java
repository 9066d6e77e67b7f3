/*
 * Error with a numeric id and a detail message. The superclass's middle argument is always null.
 */
package com.welvelia.android.appmanager;

import com.welvelia.android.common.exception.AppException;

public class AppManagerException extends AppException {

	public AppManagerException(int errorId, String detailMessage) {
		super(errorId, null, detailMessage);
	}
	
}
