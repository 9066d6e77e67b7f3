package com.welvelia.android.sms;

import android.telephony.SmsMessage;

/**
 * Classe utilisée pour l'utilisation des messages SMS via le manager approprié selon le SDK courant
 * <p>
 * <B>Note:</B> à partir du SDK Donut (version SDK 4)
 * 
 */
public class SmsMessageInfo {
	
	private final SmsMessage smsMessage;
	
	
	private SmsMessageInfo(SmsMessage smsMessage) {
		super();
		this.smsMessage = smsMessage;
	}

	public static SmsMessageInfo fromPdu(byte[] pdu) {
		return new SmsMessageInfo( SmsMessage.createFromPdu(pdu) );
	}
	
	
	public String getDisplayAddress() {
		return smsMessage.getDisplayOriginatingAddress();
	}
	
	public String getOriginatingAddress() {
		return smsMessage.getOriginatingAddress();
	}
	
	public String getDisplayBody() {
		return smsMessage.getDisplayMessageBody();
	}
	
	public String getMessageBody() {
		return smsMessage.getMessageBody();
	}
	
	public byte[] getUserData() {
		return smsMessage.getUserData();
	}

}
