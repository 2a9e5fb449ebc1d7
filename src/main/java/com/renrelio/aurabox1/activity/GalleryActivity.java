/*
 * Hosts the gallery tabs. Five fragments are created once and swapped into main_frameLayout by
 * radioClick, with the local fragment showing first. A broadcast registered in onCreate and
 * unregistered in onDestroy makes every fragment refresh. Two back presses within two seconds quit
 * the application.
 */
package com.renrelio.aurabox1.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.fragment.gallery.AnimationFragment;
import com.renrelio.aurabox1.fragment.gallery.ImageFixedFragment;
import com.renrelio.aurabox1.fragment.gallery.LocalFragment;
import com.renrelio.aurabox1.sqlite.DesiginData;

public class GalleryActivity extends FragmentActivity {

	private FragmentManager fm;
	private LocalFragment localFragment;
	private ImageFixedFragment flagsFragment;
	private ImageFixedFragment noAndLetterFragment;
	private AnimationFragment animationFragment;
	private ImageFixedFragment popularFragment;
	private TextView add;
	private RadioButton radioPopular;
	private RadioButton radioLocal;
	private FragmentTransaction transaction;
	private ImageView imagelist;
	private Menu menu;
	private int screenWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		// fm must exist before initView, because initView calls radioClick, which starts
		// transactions on it.
		fm = getSupportFragmentManager();
		initView();
		setListen();
		// This replaces the popular fragment committed during initView, so the local tab is what
		// first appears.
		transaction = fm.beginTransaction();
		transaction.replace(R.id.main_frameLayout, localFragment);
		transaction.commit();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renrelio.aurabox.activity.GalleryActivity.ACTION_FRESH_GARRLY_GRID_VIEW");
		// The registration is paired with unregisterReceiver in onDestroy.
		registerReceiver(freshViewReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(freshViewReceiver);
		super.onDestroy();
		
	}
	private void setListen() {
		imagelist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.showMenu();
			}
		});
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The add button opens DesignActivity to create a new design.
				Intent intent = new Intent(GalleryActivity.this,DesignActivity.class);
				startActivity(intent);
			}
		});
		
	}
	private void initView() {
		add = (TextView) findViewById(R.id.add);
		// Each fragment is built once and reused, so switching tabs swaps the same instances and
		// the refresh broadcast reaches all of them.
		flagsFragment = new ImageFixedFragment();
		flagsFragment.setFixedType(DesiginData.GARRELY_TYPE.FLAGS);
		
		noAndLetterFragment = new ImageFixedFragment();
		noAndLetterFragment.setFixedType(DesiginData.GARRELY_TYPE.NOLETTER);
		animationFragment = new AnimationFragment();
		
		popularFragment = new ImageFixedFragment();
		popularFragment.setFixedType(DesiginData.GARRELY_TYPE.POPULAR);
		localFragment = new LocalFragment();
		localFragment.setType(DesiginData.GARRELY_TYPE.LOCAL);
		
		radioPopular = (RadioButton) findViewById(R.id.popular);
		// Runs only after popularFragment exists, since it commits that fragment.
		radioClick(radioPopular);
		radioLocal = (RadioButton) findViewById(R.id.local);
		imagelist = (ImageView) findViewById(R.id.image_list);
		menu = new Menu(this);
	}
	
	/**
	 * Each case replaces the container's content with one fragment in a fresh transaction; any
	 * other id does nothing.
	 */
	public void radioClick(View v) {
		switch(v.getId()) {
		
		case R.id.popular:
			Log.i("Tag", "radio0");
			transaction = fm.beginTransaction();
			transaction.replace(R.id.main_frameLayout, popularFragment);
			transaction.commit();
			break;
		case R.id.local:
			Log.i("Tag", "radio1");
			transaction = fm.beginTransaction();
			transaction.replace(R.id.main_frameLayout, localFragment);
			transaction.commit();
			break;
			
		case R.id.flags:
			transaction = fm.beginTransaction();
			transaction.replace(R.id.main_frameLayout, flagsFragment);
			transaction.commit();
			break;
		case R.id.noAndLetter:
			transaction = fm.beginTransaction();
			transaction.replace(R.id.main_frameLayout, noAndLetterFragment);
			transaction.commit();
			break;
		case R.id.animation:
			transaction = fm.beginTransaction();
			transaction.replace(R.id.main_frameLayout, animationFragment);
			transaction.commit();
			break;
		}
		
	}
	private BroadcastReceiver freshViewReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 重新刷新视图
			if("com.renrelio.aurabox.activity.GalleryActivity.ACTION_FRESH_GARRLY_GRID_VIEW".equals(action)){
				// freshView is called on all five fragments, not only the one on screen.
				popularFragment.freshView();
				localFragment.freshView();
				flagsFragment.freshView();
				noAndLetterFragment.freshView();
				animationFragment.freshView();
			}
		}
		
	};
	
	/**
	 * Time of the last back press that showed the quit hint; starting at 0 means the first press
	 * always shows it.
	 */
	private long exitTime = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			
			// A press more than 2000 ms after the last hint shows the hint again and restarts the
			// window; a press within it, e.g. 1500 ms later, quits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.back_quit_app), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				AuroBoxApplication.getInstance().quitApplication();
				finish();
			}
			// The back key is consumed, so the default back handling never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
