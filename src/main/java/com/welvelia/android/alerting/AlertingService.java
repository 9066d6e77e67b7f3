package com.welvelia.android.alerting;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

/**
 * Classe de base pour l'accès aux services de notification
 */
public abstract class AlertingService extends Service {
	
	/** component tag for logging */
	private static final String TAG = AlertingService.class.getSimpleName();

	/** identifiant de notification */
	public static final int NOTIFICATION_ID = AlertingService.class.hashCode();

	/** Compteur d'instances */
	protected static int instanceCount = 0;
	
	/**
	 * Supprime la notification du service
	 * @param context le contexte applicatif
	 */
	public static void cancelNotification(Context context) {
		// Cancels by NOTIFICATION_ID, which comes from the class hash code, so only a notification
		// posted under that same identifier is removed.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}
	
}
