/*
 * Forwards selected app notifications to the connected device as one-byte notification commands.
 * Each posted notification's package name is looked up in Constant.NOTIFICATION. If the match is a
 * message-app type whose flag in SharedPerferenceUtils is on, its command byte is wrapped by
 * CmdManager.getNotificationCmd and written through the SPPService singleton. Incoming and missed
 * call types are only logged. Removed notifications are only logged.
 */
package com.renrelio.aurabox1.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.renrelio.aurabox1.Constant;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;

/**这个服务监听通知栏收到的消息，并把选中应用的通知发送给设备。
 *
 */

@SuppressLint("NewApi") 
public class AuraNotificationListenerService extends NotificationListenerService {

	public static final String TAG = "Tag";
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		
		Bundle bundle = sbn.getNotification().extras;
		String name = sbn.getPackageName(); //应用的包名
		sbn.getUserId();
		String notificationTitle = bundle.getString(Notification.EXTRA_TITLE);  //标题
		CharSequence notificationText = bundle.getCharSequence(Notification.EXTRA_TEXT); //内容
		// The lookup runs twice, once for the null check and once to keep the result; both calls
		// give the same answer for the same package.
		if(getNotifucationTypeByPackgeName(name)!=null){
			Constant.NOTIFICATION type=getNotifucationTypeByPackgeName(name);
			DLog.i(TAG, type.getPackage_name()+" , "+SharedPerferenceUtils.getNotification(type));
			
			//flag为TURE时，表示选择
			switch (type) {
			case NOTIFICATION_FACEBOOK:
			case NOTIFICATION_MESSENGER:
			case NOTIFICATION_TWITTER:
			case NOTIFICATION_WHATSAPP:
			case NOTIFICATION_TEXT_MESSAGE:
			case NOTIFICATION_SKAYPE:
			case NOTIFICATION_SKAYPE_NEW:
			case NOTIFICATION_LINE:
			case NOTIFICATION_WECHAT:
			case NOTIFICATION_QQ:
			case NOTIFICATION_LINENEW:
				// Flags default to false, so a type the user never switched on is dropped here.
				if(SharedPerferenceUtils.getNotification(type)==false){
					return;
				}
				// The device payload is just the single command byte of the matched type.
				byte[] payload={type.getCmd_code()};
				byte[] cmdArray = CmdManager.getNotificationCmd(payload);
				SPPService.getInstance().write(cmdArray );
				break;
				
			// Call types are matched but never sent to the device.
			case NOTIFICATION_INCOMING_CALL:
			case NOTIFICATION_MISSED_CALL:
				DLog.i(TAG,"不显示");
				break;

			default:
				break;
			}
		}
		
		
	}

	private Constant.NOTIFICATION getNotifucationTypeByPackgeName(String packageName) {
		
		DLog.i(TAG, "packageName : "+packageName);
		Constant.NOTIFICATION notification = null;
		// Walks the enum in declaration order and stops at the first entry whose package name
		// matches; with no match the result stays null.
		for(int i =0;i<Constant.NOTIFICATION.values().length;i++){			
			if(Constant.NOTIFICATION.values()[i].getPackage_name().equals(packageName)){				
				notification = Constant.NOTIFICATION.values()[i];
				break;
			}
		}
		// Checked after the loop, so "com.android.mms" always maps to the text-message type, even
		// if another enum entry listed that package first.
		if(packageName.equals("com.android.mms")){
			notification = Constant.NOTIFICATION.NOTIFICATION_TEXT_MESSAGE;
		}
		return notification;
	}



	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		
		Bundle bundle = sbn.getNotification().extras;
		String name = sbn.getPackageName(); //应用的包名
		sbn.getUserId();
		String notificationTitle = bundle.getString(Notification.EXTRA_TITLE);  //标题
		CharSequence notificationText = bundle.getCharSequence(Notification.EXTRA_TEXT); //内容
		// Removal is only logged; nothing is sent to the device.
		DLog.i(TAG,"remove"+" : "+"name" +" "+name);
		
	}


}
