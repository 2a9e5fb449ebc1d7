/*
 * Hosts the light screen: an eight-page pager of light fragments where each page change writes a
 * matching light-mode command over the SPP link, plus a shake-mode switch, a sliding side menu and
 * a double-press back exit. onCreate builds the fragments, fills the view fields through setView
 * and then wires listeners in setListen, so setView has to come before the adapter and listeners
 * that dereference those fields. onResume puts the device into clock mode every time the screen
 * comes to the front. Commands are built by CmdManager and written through the shared SPPService
 * instance.
 */
package com.renrelio.aurabox1.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.adapter.ShakeListener;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.SppProc;
import com.renrelio.aurabox1.fragment.light.EightFragment;
import com.renrelio.aurabox1.fragment.light.FiveFragment;
import com.renrelio.aurabox1.fragment.light.FourFragment;
import com.renrelio.aurabox1.fragment.light.OneFragment;
import com.renrelio.aurabox1.fragment.light.SevenFragment;
import com.renrelio.aurabox1.fragment.light.SixFragment;
import com.renrelio.aurabox1.fragment.light.ThreeFragment;
import com.renrelio.aurabox1.fragment.light.TwoFragment;
import com.renrelio.aurabox1.musicplayer.MusicIntentReceiver;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;
import com.renrelio.aurabox1.widget.UISwitchButton;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class LightActivity extends FragmentActivity {

    UISwitchButton checkShake;
    CirclePageIndicator indicator;
    private ViewPager vPaper;
    /**
     * Holds the stored shake mode read in onCreate and mirrored onto the switch.
     */
    private boolean isShake;
    ImageView imagelist;
    ShakeListener mShakeListener = null;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always warn rather than quit.
     */
    private long exitTime = 0;
    Menu menu;
    /**
     * Time of the last shake accepted by sendDelay; starting at 0 lets the first shake through.
     */
    long lastSendTime;
	public static final String TAG = "octopus.LightActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);

        // The add order fixes each page index, and onPageSelected maps positions 0 to 7 onto light
        // modes in this same order, so reordering fragments here needs the switch changed to
        // match.
        List<Fragment> fs = new ArrayList<Fragment>();
        fs.add(new OneFragment());
        fs.add(new TwoFragment());
        fs.add(new ThreeFragment());
        fs.add(new FourFragment());
        fs.add(new FiveFragment());
        fs.add(new SixFragment());
        fs.add(new SevenFragment());
        fs.add(new EightFragment());
        MyPagerAdapter myAdapter = new MyPagerAdapter(getSupportFragmentManager(), fs);
        // Fills vPaper, indicator, checkShake and imagelist; the next three lines dereference
        // them, so moving this call later would throw a NullPointerException.
        setView();
        vPaper.setAdapter(myAdapter);
        indicator.setViewPager(vPaper);
        setListen();
        isShake = SharedPerferenceUtils.getShakeMode();
        checkShake.setChecked(isShake);
        
        // Registers MusicIntentReceiver by component name, which is why the receiver is referenced
        // by class name rather than by an instance.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		//注册一个自定义的广播接收器，这样才能接收到点击音乐播放/暂停按键时的广播 
        audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MusicIntentReceiver.class.getName())); 
    }
    
    /**
     * Serves the prebuilt fragment list by index, so getItem hands back the same instance for a
     * position; positions must stay within 0 to size minus one.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fs;

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fs) {
            super(fm);
            this.fs = fs;
        }

        @Override
        public Fragment getItem(int position) {
            return fs.get(position);
        }

        @Override
        public int getCount() {
            return fs.size();
        }
    }

	/**
	 * Throttle: returns true at most once per 300 ms and then records the current time. With
	 * lastSendTime 1000, a call at 1250 returns false and one at 1300 returns true. Since the
	 * field starts at 0, the first call always passes.
	 */
	private boolean sendDelay(long millis) {
		if (millis- lastSendTime >= 300) {
			lastSendTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}
    
    /**
     * Must run after setView, since every listener here is attached to a field that setView
     * assigns.
     */
    private void setListen() {
        checkShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store the new value the same way, and the broadcast below goes out
                // whichever way the switch moved.
                if (isChecked) {

                    SharedPerferenceUtils.saveShakeMode(isChecked);

                } else {

                    SharedPerferenceUtils.saveShakeMode(isChecked);

                }

                // setPackage limits delivery of ACTION_SHAKE to receivers inside this app's own
                // package.
                Intent intent = new Intent("com.renrelio.aurabox.connect.ACTION_SHAKE");
                intent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                sendBroadcast(intent);
            }

        });

        imagelist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the sliding menu built in setView; menu is non-null only after setView has
                // run.
                menu.showMenu();
            }
        });

        // Set on the indicator rather than the pager, because CirclePageIndicator registers itself
        // as the pager's page-change listener and forwards events to this one.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {

                DLog.i(TAG, "发送消息 : " + position);
                //在最外层的activity发生左右滑动的时候，发送灯光显示的指令
                switch (position) {
                    case 0: {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.CLOCK);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                    case 1: {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.TEMPRETURE);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                    case 2: {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.COLOR_LIGHT);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                    case 3: {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.SOUND_LIGHT);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                    case 4: {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.FOREST);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                    case 5: {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.MARQUEEN);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                    case 6: {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.COLOR_PIECE);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                    case 7: {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.COUNT_DOWN);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                    default:
                    {
                        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.CLOCK);
                        SPPService.getInstance().write(cmdByte);
                    }
                    break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
	            Log.i("onPageScrollStateChanged", "arg0:" + state);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        //一进入界面就进入时钟模式
        byte[] cmdByte = CmdManager.getLightCmd(SppProc.LIGHT_MODE.CLOCK);
        // Runs on every resume, including a return from another screen, so the device is switched
        // to clock mode even when the pager still shows a later page.
        SPPService.getInstance().write(cmdByte);
    }


    private void setView() {
        checkShake = (UISwitchButton) findViewById(R.id.checkShake);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        vPaper = (ViewPager) findViewById(R.id.pager);
        imagelist = (ImageView) findViewById(R.id.image_list);
        // Menu's constructor attaches the sliding menu to this activity, and it runs here after
        // setContentView so the menu wraps the layout already set.
        menu = new Menu(LightActivity.this);
    }

    /**
     * Each accepted shake sends the current level and advances it through the cycle 0, 0x3f,
     * 0xd2 and back to 0. Shakes within 300 ms of the last sent one are dropped by sendDelay.
     */
    private class shakeLitener implements ShakeListener.OnShakeListener {
        /**
         * Starts at 0, so the first accepted shake sends 0; only the three values in onShake's
         * branches ever get sent.
         */
        int level = 0;
        @Override
        public void onShake() {
            // The gate drops shakes within 300 ms of the last accepted one, so one physical shake
            // firing several events advances the level only once.
            if(sendDelay(System.currentTimeMillis())){
	            if (level == 0) {
		            // The mask and cast keep the low byte: 0x3f goes out as 63, while 0xd2 (210)
		            // becomes the Java byte -46 with the same bit pattern.
		            byte[] data = CmdManager.getAdjustLevelCmd(new byte[]{(byte) (level & 0xff)});
		            SPPService.getInstance().write(data);
		            level = 0x3f;
	            } else if (level == 0x3f) {
		            byte[] data = CmdManager.getAdjustLevelCmd(new byte[]{(byte) (level & 0xff)});
		            SPPService.getInstance().write(data);
		            level = 0xd2;
	            } else if (level == 0xd2) {
		            byte[] data = CmdManager.getAdjustLevelCmd(new byte[]{(byte) (level & 0xff)});
		            SPPService.getInstance().write(data);
		            level = 0;
	            }
            }
        }
    }

    public LightActivity() {
    }

    @Override
    protected void onDestroy() {
        // The field starts as null, so stop is called only when a listener object has been stored
        // in it.
        if (mShakeListener != null) {
            mShakeListener.stop();
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        Log.i("Tag", "hellow");
    }


    //双击退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: a press at 10000 ms shows the toast and sets exitTime; a second press at 11500
        // ms is 1500 ms later, not over 2000, so the app quits.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.back_quit_app), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // Asks the application object to quit, then finishes this activity as well.
                AuroBoxApplication.getInstance().quitApplication();
                finish();
            }
            // Returning true for every handled back press keeps the default back handling, which
            // would close the activity at once, from running.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
