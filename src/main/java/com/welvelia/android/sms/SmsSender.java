package com.welvelia.android.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * Classe utilisée pour l'envoi des messages SMS via le manager approprié selon le SDK courant
 * <p>
 * <B>Note:</B> à partir du SDK Donut (version SDK 4)
 * 
 */
public class SmsSender {
	
	private final SmsManager smsManager;
	
	
	private SmsSender(SmsManager smsManager) {
		super();
		this.smsManager = smsManager;
	}

	public static SmsSender getInstance() {
		return new SmsSender(SmsManager.getDefault());
	}
	
	
	public void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}

}
