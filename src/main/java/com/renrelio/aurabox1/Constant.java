/*
 * Gathers the app's shared constants in one place: handler message and request codes, broadcast
 * action and extra strings, shared-preference keys, device names, build-time switches, and an enum
 * that pairs an app package name with a one-byte command code. Nothing here has behaviour beyond
 * the enum's getters and setters, and other classes match intents, preferences and messages by
 * these exact values.
 */
package com.renrelio.aurabox1;

public class Constant {
    /**
     * Like every static final boolean and String here, this is a compile-time constant, so its
     * value is copied into the classes that use it, and a change takes effect only after those
     * classes are recompiled.
     */
    public static final boolean DEBUG = true;

	/**
	 * The message codes 0x02, 0x04, 0x05 and 0x06 are distinct, so one Handler can switch on all
	 * of them. REQUEST_ENABLE_BT is an activity request code and does not clash with them.
	 */
	public static final int MSG_READ = 0x02;
	public static final int REQUEST_ENABLE_BT = 3;

	public static final int MSG_DEVICE_NAME = 0x04;

	public static final int MESSAGE_FRESH = 0x05;
	public static final int MESSAGE_DISMISS_DIALOG = 0x06;
	
	/**
	 * These action strings use the "com.renrelio.aurabox" prefix, not the Java package name.
	 * Changing a value breaks matching with any receiver that still filters on the old string.
	 */
	public final static String ACTION_DEVICECONNECTACTIVITY_NEW_DEVICE_CONNECT = "com.renrelio.aurabox.activity.DeviceConnectActivity.new.device.CONNECT";
	public final static String ACTION_DEVICECONNECTACTIVITY_NEW_DEVICE_FOUND = "com.renrelio.aurabox.activity.DeviceConnectActivity.new.device.FOUND";
	public final static String ACTION_DEVICECONNECTACTIVITY_DISCOVERY_STARTED = "com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.STARTED";
	public final static String ACTION_DEVICECONNECTACTIVITY_DISCOVERY_FINISHED = "com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.FINISHED";
	public final static String ACTION_DEVICECONNECTACTIVITY_SPP_CONNECT_SUCCESS = "com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.SUCCESS";
	public final static String ACTION_DEVICECONNECTACTIVITY_SPP_CONNECT_FAIL = "com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.FAIL";
	
	public final static String ACTION_CONNECTACTIVITY_DEVICE_CONNECT = "com.renrelio.aurabox.activity.ConnectActivity.device.CONNECT";
	public final static String ACTION_CONNECTACTIVITY_DEVICE_DISCONNECT = "com.renrelio.aurabox.activity.ConnectActivity.device.DISCONNECT";
	
	public static final String ACTION_SPP_DISCONNECT_LISTENER = "com.renrelio.aurabox.activity.ConnectActivity.SPP.DISCONNECT_LISTENER";

    public static final String ACTION_ALARMACTIVITY_SLEEP_DATA = "com.renrelio.aurabox.activity.AlarmActivity.ACTION.SLEEP_DATA";
    public static final String EXTRA_ALARMACTIVITY_SLEEP_DATA = "com.renrelio.aurabox.activity.AlarmActivity.EXTRA.SLEEP_DATA";
	
	public final static String EXTRA_ALARMACTIVITY_DATA_COME = "com.renrelio.aurabox.activity.AlarmActivity.DATACOME.EXTRA";
	public final static String ACTION_ALARMACTIVITY_DATA_COME = "com.renrelio.aurabox.activity.AlarmActivity.DATACOME";
	
	/**
	 * Unlike its neighbours, this action uses an android.bluetooth prefix, so a receiver must
	 * filter on this exact spelling.
	 */
	public static final String ACTION_UPDATE_SUCCESS = "android.bluetooth.device.action.update.SECCESS";
	/**
	 * Name of the connected device
	 */
	public static final String DEVICE_NAME_MSG_KEY = "connect_device_name";

	public static final String ACTION_FRESH_GARRLY_GRID_VIEW = "com.renrelio.aurabox.activity.GalleryActivity.ACTION_FRESH_GARRLY_GRID_VIEW";

	public static final String DEVICE_NAME = "AuraBox";
	public static final String DEVICE_NAME_DISPLAY = "AuraBox-light";


    /**
     * These switches are fixed when the code is built, so any branch they guard is decided then
     * and not at run time.
     */
    public static final boolean isSaveCrashInfo2File = false;

    public static final boolean isFromFile = true;

    public static final boolean isUploadTestinData = true;

    public static final boolean isUpdate = true;
    public static final String UPDATE_INFO_URL = "http://updates.example/upd/aurabox/firmware_dev.txt";
   
    
    public static final String ACTION_SHAKE="com.renrelio.aurabox.connect.ACTION_SHAKE";
    public static final String EXTRA_SHAKE="com.renrelio.aurabox.connect.EXTRA_SHAKE";
    
    
    /**
     * Keys of SharedPreferences entries. If one is renamed, values stored under the old key are no
     * longer found and read as absent.
     */
    public static final String SP_DOWNLOADUPDATE_KEY="com.renrelio.aurabox.DOWNLOADUPDATE";
    public static final String SP_SHAKE_MODE_KEY="com.renrelio.aurabox.SHAKEMODE";
   
	public static final String SP_APP_VERSION_KEY = "com.renrelio.aurabox.SP_IS_PREPARE_DATABASE_KEY";
    public static final String SP_ANIM_COUNT_KEY = "com.renrelio.aurabox.ANIM_COUNT_KEY";
    public static final String SP_SLID_TIME_KEY = "com.renrelio.aurabox.SP_SLID_TIME_KEY";
    public static final String SP_TEMP_MODE_KEY = "com.renrelio.aurabox.TEMPMODE";
    
    public static final String SP_IS_UPDATE_DEVICE_KEY = "com.renrelio.aurabox.SP_IS_UPDATE_DEVICE_KEY";
    
    /**
     * Several constants share a code: two map to 0x06, two to 0x07 and two to 0x00, so a code
     * alone cannot identify one constant. Incoming and missed call also share a package name, so a
     * package alone cannot tell those two apart.
     */
    public static enum NOTIFICATION {
        NOTIFICATION_FACEBOOK("com.facebook.katana", (byte)0x00), NOTIFICATION_TWITTER("com.twitter.android", (byte)0x01),
        NOTIFICATION_INCOMING_CALL("com.android.phone", (byte)0x02), NOTIFICATION_MISSED_CALL("com.android.phone", (byte)0x03),
        NOTIFICATION_WHATSAPP("com.whatsapp", (byte)0x04), NOTIFICATION_TEXT_MESSAGE("com.android.contacts", (byte)0x05),
        NOTIFICATION_SKAYPE("com.skype.rover", (byte)0x06), NOTIFICATION_SKAYPE_NEW("com.skype.raider", (byte)0x06),
        NOTIFICATION_LINE("jp.samurai_interational.LineNow", (byte)0x07), NOTIFICATION_LINENEW("jp.naver.line.android", (byte)0x07)  ,
        NOTIFICATION_WECHAT("com.tencent.mm", (byte)0x08), NOTIFICATION_QQ("com.tencent.mobileqq", (byte)0x09),
        NOTIFICATION_MESSENGER("com.facebook.orca", (byte)0x00);

        /**
         * Each enum constant is a single shared instance, so the setters below change these values
         * for every user in the process.
         */
        private String package_name;
        private byte cmd_code;

        private NOTIFICATION(String package_name, byte cmd_code) {
            this.package_name = package_name;
            this.cmd_code = cmd_code;
        }

        public String getPackage_name() {
            return package_name;
        }

        public void setPackage_name(String package_name) {
            this.package_name = package_name;
        }

        public byte getCmd_code() {
            return cmd_code;
        }

        public void setCmd_code(byte cmd_code) {
            this.cmd_code = cmd_code;
        }
    }

}
