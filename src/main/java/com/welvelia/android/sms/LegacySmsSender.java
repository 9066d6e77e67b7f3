package com.welvelia.android.sms;

import android.app.PendingIntent;
import android.telephony.gsm.SmsManager;

/**
 * Classe utilisée pour l'envoi des messages SMS via le manager approprié selon le SDK courant
 * <p>
 * <B>Note:</B> Legacy: avant SDK Donut (version SDK 4)
 * 
 */
@SuppressWarnings("deprecation")
public class LegacySmsSender {
	
	private final SmsManager smsManager;
	
	
	private LegacySmsSender(SmsManager smsManager) {
		super();
		this.smsManager = smsManager;
	}

	public static LegacySmsSender getInstance() {
		return new LegacySmsSender(SmsManager.getDefault());
	}
	
	
	public void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}

}
