package com.welvelia.android.sms;

import android.app.PendingIntent;
import android.os.Build;

import com.welvelia.android.compat.Platform;

public class SmsSenderFacade {
	
	/**
	 * Numéro de version SDK courante
	 */
	public static final int sdkVersion;
	
	/**
	 * Indique que les classes pour la gestion des SMS ont été restructurées
	 * <p>
	 * Version SDK >= Donut
	 */
	public static final boolean newSmsSupported;
	
	static {
		sdkVersion = Platform.getSdkVersion();
		
		newSmsSupported = (sdkVersion >= Build.VERSION_CODES.DONUT);
	}

	//--------------------------------------------------------------------------------------------
	
	/**
	 * Référence au gestionnaire utilisé pour l'envoi des message SMS
	 * <p>
	 * Utilisé pour SDK < Donut
	 */
	private LegacySmsSender legacySender;
	
	/**
	 * Référence au gestionnaire utilisé pour l'envoi des message SMS
	 * <p>
	 * Utilisé pour SDK >= Donut
	 */
	private SmsSender sender;
	
	
	private SmsSenderFacade(LegacySmsSender legacySender) {
		super();
		this.legacySender = legacySender;
	}

	private SmsSenderFacade(SmsSender sender) {
		super();
		this.sender = sender;
	}

	public static SmsSenderFacade create() {
		
		if (newSmsSupported) {
			return new SmsSenderFacade( SmsSender.getInstance() );
		}
		else {
			return new SmsSenderFacade( LegacySmsSender.getInstance() );
		}
	}
	
	
	public void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		
		if (newSmsSupported) {
			sender.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		}
		else {
			legacySender.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		}
	}

}
