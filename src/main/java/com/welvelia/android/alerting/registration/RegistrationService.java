package com.welvelia.android.alerting.registration;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.welvelia.android.alerting.AlertingPrefs;
import com.welvelia.android.b.h.strings.StringLookup;

import java.lang.ref.SoftReference;

/**
 * Service  IntentService de gestion de l'enregistrement à C2DM
 */
public class RegistrationService extends IntentService {

	/** Tag d'identification de la classe */
	private static final String TAG = RegistrationService.class.getSimpleName();
	
	/** Listener d'enregistrement C2DM */
	private static SoftReference<RegistrationListener> listener = null;
	
	/** Identifiant de l'émetteur instruit par le service C2DM */
	private static final String SENDER_ID = StringLookup.encryptName("PMA");
	/** Tag de débug */
	private static final String DEBUG_TAG = RegistrationService.class.getSimpleName();
	/** Vérrou pour la réception d'intention du service C2DM */
	private static PowerManager.WakeLock wakeLock;
	
	/**
	 * Constructeur du service d'enregistrement C2DM
	 */
	public RegistrationService() {
		// The class tag is passed to IntentService as the name of its worker thread.
		super(TAG);
	}

	/**
	 * Lance la demande d'enregistrement
	 * @param context le context applicatif
	 * @param listener le listener des réponses du service
	 * @return <code>true</code> si l'enregistrement est accepté
	 */
	public static boolean register(Context context, RegistrationListener listener) {
		boolean res = false;
		long lastReg = AlertingPrefs.getLastRegistrationTime(context);
		long backOff = AlertingPrefs.getRegistrationBackOff(context);
		long now = System.currentTimeMillis();
		// A new request is allowed only once the stored back-off has elapsed since the last
		// attempt. With the defaults, the first call always passes.
		if (now - lastReg > backOff) {
			// Both values are saved before the request is sent, so even a failed start counts as
			// an attempt. Each accepted call doubles the delay, for example from 1000 ms to 2000
			// ms. Only clearAll resets it.
			AlertingPrefs.saveRegistrationTimes(context, now, backOff * 2);
			// The listener is held softly. If it is collected before the answer arrives, the
			// result is still stored but nobody is told.
			RegistrationService.listener = new SoftReference<RegistrationListener>(listener);
			Intent authIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			authIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			authIntent.putExtra("sender", RegistrationService.SENDER_ID);
			try {
				// This is true only when the platform found a service for the request.
				res = context.startService(authIntent) != null;
			} catch (SecurityException e) {
				if (listener != null) {
					// A null error means the service is not available, as RegistrationListener
					// defines.
					listener.onRegistrationError(null);
				}
			}
		}
		return res;
	}

	/**
	 * Gestion du résultat d'enregistrement
	 * @param context le contexte applicatif
	 * @param intent les paramètres de la réponse
	 */
	private static void handleRegistrationResult(Context context, Intent intent) {
		String regId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		RegistrationListener listener = null;
		if (RegistrationService.listener != null) {
			listener = RegistrationService.listener.get();
		}
		
		// The unregistered flag is checked before the error, and the error before the registration
		// id. Both the unregistered and the error cases drop the stored registration.
		if (unregistered != null) {
			AlertingPrefs.clearIpRegistration(context);
			if (listener != null) {
				listener.onUnregistered();
			}
		} else if (error != null ) {
			AlertingPrefs.clearIpRegistration(context);
			if (listener != null) {
				listener.onRegistrationError(error);
			}
		} else {
			// Reached when neither flag is present; regId is saved and reported whatever its
			// value.
			AlertingPrefs.saveIpRegistration(context, regId);
			if (listener != null) {
				listener.onRegistered(regId);
			}
		}
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistrationResult(context, intent);
			}
		} finally {
			// Runs after every intent, whatever its action and even when handling throws, whenever
			// a wake lock is set.
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}
}
