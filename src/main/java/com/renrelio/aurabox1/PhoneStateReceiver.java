/*
 * Pauses the app's music service when an outgoing call starts or the phone rings, and logs
 * incoming calls that are answered or that end. An outgoing call is recognised by the intent
 * action, and every other broadcast by the call state read from TelephonyManager.
 */
package com.renrelio.aurabox1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.renrelio.aurabox1.util.DLog;

public class PhoneStateReceiver extends BroadcastReceiver {
	private final static String TAG = "octopus.PhoneStatReceiver";
	/**
	 * These are static so their values survive between broadcasts, which may reach different
	 * receiver instances.
	 */
	private static String incoming_number;
	private static boolean incomingFlag=false;
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				incomingFlag = false;
				String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				DLog.i(TAG, "call OUT:"+phoneNumber);
				// setPackage makes the service intent explicit. From API 21 on, Android refuses to
				// start a service from an implicit intent.
				Intent serviceIntent = new Intent("aurabox.new.musicplayer.action.PAUSE");
				serviceIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
				context.startService(serviceIntent);
				return;
			}
			TelephonyManager telephony = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			int state = telephony.getCallState();
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					incomingFlag = true;
					incoming_number = intent.getStringExtra("incoming_number");
					DLog.i(TAG, "RINGING :"+ incoming_number);
					Intent serviceIntent = new Intent("aurabox.new.musicplayer.action.PAUSE");
					serviceIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
					context.startService(serviceIntent);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if(incomingFlag){
						DLog.i(TAG, "incoming ACCEPT :"+ incoming_number);
					}
					
					break;
				case TelephonyManager.CALL_STATE_IDLE:
				 // Only an outgoing call clears incomingFlag, so the flag stays true here after an
				 // incoming call ends.
				 if(incomingFlag){
					 DLog.i(TAG, "incoming IDLE");
			 		}
				 break;
			}
		}

}
