/*
 * Turns each SMS broadcast into one or more callback calls, grouping consecutive message parts by
 * their sender.
 */
package com.cytevik.www.orthers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED and hands the body of each message to the
 * callback. The parts of a long message are joined before it is handed on.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	public interface SmsCallback {
		void onSmsReceived(String body);
	}

	private SmsCallback callback;

	public void setCallback(SmsCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing is parsed when no callback is set or the broadcast has any other action.
		if (callback == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) return;
		// Parts of one message share the sender; a new sender starts a new body.
		StringBuilder body = new StringBuilder();
		String sender = null;
		for (SmsMessage message : messages) {
			if (message == null) continue;
			String from = message.getOriginatingAddress();
			// Example: parts from senders A, A and B give two calls, first A's two bodies joined
			// and then B's body. A null sender never starts a new body; its text joins the current
			// one.
			if (sender != null && from != null && !from.equals(sender) && body.length() > 0) {
				callback.onSmsReceived(body.toString());
				body.setLength(0);
			}
			sender = from;
			body.append(message.getMessageBody());
		}
		// Anything still collected after the loop is sent as the last call.
		if (body.length() > 0) {
			callback.onSmsReceived(body.toString());
		}
	}
}
