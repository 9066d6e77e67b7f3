package com.welvelia.android.sms;

import android.os.Build;

import com.welvelia.android.compat.Platform;

public class SmsMessageFacade {
	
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
	 * Référence au message SMS contenant les données utilisateur
	 * <p>
	 * Utilisé pour SDK < Donut
	 */
	private LegacySmsMessage legacyMessage;
	
	/**
	 * Référence au message SMS contenant les données utilisateur
	 * <p>
	 * Utilisé pour SDK >= Donut
	 */
	private SmsMessageInfo message;
	
	
	private SmsMessageFacade(LegacySmsMessage message) {
		super();
		this.legacyMessage = message;
	}

	private SmsMessageFacade(SmsMessageInfo message) {
		super();
		this.message = message;
	}

	public static SmsMessageFacade fromPdu(byte[] pdu) {
		
		if (newSmsSupported) {
			return new SmsMessageFacade( SmsMessageInfo.fromPdu(pdu) );
		}
		else {
			return new SmsMessageFacade( LegacySmsMessage.fromPdu(pdu) );
		}
	}
	
	
	public String getDisplayAddress() {
		
		if (newSmsSupported) {
			return message.getDisplayAddress();
		}
		else {
			return legacyMessage.getDisplayAddress();
		}
	}
	
	public String getOriginatingAddress() {
		
		if (newSmsSupported) {
			return message.getOriginatingAddress();
		}
		else {
			return legacyMessage.getOriginatingAddress();
		}
	}
	
	public String getDisplayBody() {
		
		if (newSmsSupported) {
			return message.getDisplayBody();
		}
		else {
			return legacyMessage.getDisplayBody();
		}
	}
	
	public String getMessageBody() {
		
		if (newSmsSupported) {
			return message.getMessageBody();
		}
		else {
			return legacyMessage.getMessageBody();
		}
	}
	
	public byte[] getUserData() {
		
		if (newSmsSupported) {
			return message.getUserData();
		}
		else {
			return legacyMessage.getUserData();
		}
	}
}
