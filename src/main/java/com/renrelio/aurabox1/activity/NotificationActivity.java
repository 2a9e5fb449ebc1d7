/*
 * Shows a fixed list of notification sources, each an icon paired with a title, and checks whether
 * this app is among the enabled notification listeners. If it isn't, it opens the system
 * notification-listener settings so the user can grant access. The icon and title arrays are
 * handed together to NotifListAdapter and pair up by index.
 */
package com.renrelio.aurabox1.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.adapter.NotifListAdapter;
import com.renrelio.aurabox1.util.StringUtils;

public class NotificationActivity extends BaseActivity {
	public static final String TAG = "octopus.NotificationActivity";
	ImageView imagelist;
	ListView lv;
	Menu menu;
	// 图片标题数组
	int[] imgId = { R.drawable.notification1, R.drawable.notification2,
			R.drawable.notification3, R.drawable.notification4,
			R.drawable.notification5_1, R.drawable.notification7,
			R.drawable.notification8, R.drawable.notification9,
			R.drawable.notification10 };
	/**
	 * Must keep the same order and length as imgId, since position i pairs imgId[i] with
	 * titleName[i]; the strings are resolved through StringUtils when the activity is constructed.
	 */
	String[] titleName = { StringUtils.getString(R.string.facebook),
			StringUtils.getString(R.string.twitter),
			StringUtils.getString(R.string.incoint_call),
			StringUtils.getString(R.string.miss_call),
			StringUtils.getString(R.string.whatsapp),
			StringUtils.getString(R.string.skype),
			StringUtils.getString(R.string.line),
			StringUtils.getString(R.string.wechat),
			StringUtils.getString(R.string.qq) };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		isLastActivity = true;
		initView();
		setListen();



		// Runs on every creation, so the settings screen opens again each time until access is
		// granted.
		if (!isEnabled()) {
			Intent intent = new Intent(
					"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivity(intent);
		}

		new Thread() {
			public void run() {
			}
		}.start();
	}

	private void initView() {
		menu = new Menu(this);
		imagelist = (ImageView) findViewById(R.id.image_list);
		lv = (ListView) findViewById(R.id.musiclist);
		NotifListAdapter adapter = new NotifListAdapter(imgId, titleName, this);
		lv.setAdapter(adapter);
	}

	private void setListen() {
		imagelist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.showMenu();

			}
		});
	}

	// 检查本应用的通知监听权限是否已开启
	private boolean isEnabled() {
		// The secure setting holds a colon-separated list of flattened component names. Access
		// counts as granted when any entry's package equals this app's, whatever the service
		// class; an empty or missing value means no listener is enabled.
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(),
				ENABLED_NOTIFICATION_LISTENERS);
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				// Entries that fail to parse come back null and are skipped.
				final ComponentName cn = ComponentName
						.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

}
