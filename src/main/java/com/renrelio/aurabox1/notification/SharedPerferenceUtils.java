/*
 * Keeps one on/off flag per notification type in the private "AuraBox" preferences file, keyed by
 * the type's package name. The listener service reads the flags with getNotification, and
 * saveNotification stores them.
 */
package com.renrelio.aurabox1.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.Constant;

public class SharedPerferenceUtils {
	public static final String TAG = "octopus.SharedPerferenceUtils";

	
	public static void saveNotification(Constant.NOTIFICATION type, boolean notify) {
		SharedPreferences prefs = AuroBoxApplication.getInstance()
				.getSharedPreferences("AuraBox", Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		// The key is the package name, so two types sharing a package name would share one flag.
		ed.putBoolean(type.getPackage_name(), notify);				//用键值对的方式保存通知状态
		// commit writes synchronously, so a getNotification that follows already sees the new
		// value.
		ed.commit();

	}
	
	public static boolean getNotification(Constant.NOTIFICATION type){
		SharedPreferences prefs = AuroBoxApplication.getInstance()
				.getSharedPreferences("AuraBox", Context.MODE_PRIVATE);
		return prefs.getBoolean(type.getPackage_name(), false);//默认false
	}
	
}
