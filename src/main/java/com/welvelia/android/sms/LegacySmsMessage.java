package com.welvelia.android.sms;

import android.telephony.gsm.SmsMessage;

/**
 * Classe utilisée pour l'utilisation des messages SMS via le manager approprié selon le SDK courant
 * <p>
 * <B>Note:</B> Legacy: avant SDK Donut (version SDK 4)
 * 
 */
@SuppressWarnings("deprecation")
public class LegacySmsMessage {
	
	private final SmsMessage smsMessage;
	
	
	private LegacySmsMessage(SmsMessage smsMessage) {
		super();
		this.smsMessage = smsMessage;
	}

	public static LegacySmsMessage fromPdu(byte[] pdu) {
		return new LegacySmsMessage( SmsMessage.createFromPdu(pdu) );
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
