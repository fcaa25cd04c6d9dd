/*
 * Receives incoming-SMS broadcasts and rebuilds the messages from their PDUs. It joins their
 * bodies in order and hands the joined text to a SendSmsMessage callback. setInterface must be
 * called before a message arrives, since onReceive calls the callback without a null check.
 */
package com.quasavo.mtestm.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {

    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private String message = "";
    private TextView mTextview;
    private SendSmsMessage send;

    @Override
    public void onReceive(Context context, Intent intent) {
        //android.provider.Telephony.SMS_RECEIVED是一个字符串，就是短信到来的广播
        if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
            SmsMessage sms = null;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // A long message can arrive split over several PDUs. Each is rebuilt here, and
                // their bodies are concatenated below in array order.
                Object[] pdus = (Object[]) bundle.get("pdus");

                final SmsMessage[] messages = new SmsMessage[pdus.length];

                for (int i = 0; i < pdus.length; i++) {

                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                StringBuffer bodyText = new StringBuffer();
                StringBuffer phoneNumber = new StringBuffer();
                StringBuffer phoneTime = new StringBuffer();

                for (int i = 0; i < messages.length; i++) {

                    sms = messages[i];

                    bodyText.append(sms.getMessageBody());
                    phoneNumber.append(sms.getOriginatingAddress());

                    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
                    phoneTime.append(sdf.format(new Date(sms.getTimestampMillis())));
                }

                // Only the joined body reaches the callback. The sender and timestamp buffers stay
                // local.
                send.setText(bodyText.toString());
            }
        }

    }

    /**
     * Callback that receives the full text of each incoming SMS.
     */
    public interface SendSmsMessage{
        public void setText(String mString);
    }
    public void setInterface(SendSmsMessage send){
        this.send = send;
    }

}
