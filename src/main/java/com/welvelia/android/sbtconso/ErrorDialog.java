/*
 * Shows HTTP and service errors in one non-cancelable message dialog per host activity, built once
 * in the constructor and reused. showError resets the title and buttons on each call and picks the
 * message from the status: -1 and -2 map to fixed string resources, and any other status shows the
 * error text, or the service-unavailable text when error is null.
 */
package com.welvelia.android.sbtconso;

import android.app.Activity;
import android.view.View;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.sbtconso.enabler.theme.MessageDialog;

public class ErrorDialog {
	protected static final String TAG = null;

	protected final Activity activity;
	protected MessageDialog dialog = null;

	public ErrorDialog( final ActivityHost activity ) {
		this.activity = activity.getActivity();
		buildDialog( );
	}

	private void buildDialog() {
		dialog = new MessageDialog( activity );
		dialog.setTitle(R.string.error_title);
		dialog.setMessageText("");
		dialog.setMessageRes(R.drawable.ic_popup_alert);
		dialog.setCancelable(false);
		dialog.setPositiveButton(0, null );
		dialog.setNegativeButton(R.string.ok_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	public void showError( int httpStatus, String message, String error) {
		if( dialog != null ) {
			// Kept in a final local so the click listener dismisses this exact dialog.
			final MessageDialog current = dialog;
			current.setTitle(R.string.error_title);
			current.setPositiveButton(0, null );
			current.setNegativeButton(R.string.ok_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					current.dismiss();
				}
			});
			// Example: showError(500, msg, null) takes the default branch and shows
			// error_service_indisponible; showError(-2, msg, "x") ignores "x" and shows
			// file_insert_sdcard.
			switch( httpStatus ) {
				case -1:
					// Erreur : service indisponible
					current.setMessageResource(R.string.error_service_indisponible);
					break;
				case -2:
					// Erreur : fichier non présent sur la carte SD.
					current.setMessageResource(R.string.file_insert_sdcard);
					break;
				default:
					if (error != null ) {
						current.setMessageText(error);
					} else {
						current.setMessageResource(R.string.error_service_indisponible);
					}
					break;
			}
			current.show();
		}
	}

}
