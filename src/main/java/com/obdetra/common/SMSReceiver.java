/*
 * Listens for incoming SMS broadcasts and rebuilds each message from its PDU. For messages from
 * one fixed sender, it pulls out the first run of six digits as a verification code. A code it
 * finds is handed to WebViewActivity in an intent extra named sms_receive, with single-top so that
 * an instance already on top receives it instead of a new one.
 */
package com.obdetra.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.obdetra.main.WebViewActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("javara", "SMSReceiver");

		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs;
		if (bundle != null) {
			// 보내온 문자가 있다면..
			Object[] pdus = (Object[]) bundle.get("pdus");
			int pduCnt = pdus.length;
			msgs = new SmsMessage[pduCnt];
			for (int i = 0; i < msgs.length; i++) {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				String sender = msgs[i].getOriginatingAddress();
				String content = msgs[i].getMessageBody();

				Log.d("javara", "sender : " + sender + ", content : " + content);

				if (sender.equals("07012345678")) {

					// 문자 본문에서 6자리 인증번호 추출
					String regex = "\\d{6}";
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(content);
					String number = "";
					if (m.find()) {
						number = m.group(0);
					}
					Log.d("javara", "인증번호 : " + number);

					if (number.length() == 6) {
						Intent broadcast = new Intent(context, WebViewActivity.class);
						// NEW_TASK is required because the activity is started from a receiver
						// context rather than from an activity.
						broadcast.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						broadcast.putExtra("sms_receive", number);
						context.startActivity(broadcast);
					}
				}
			}
		}
	}
}
