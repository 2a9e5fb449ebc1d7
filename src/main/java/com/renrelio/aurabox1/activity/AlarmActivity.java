/*
 * Keeps two settings of the connected box, the sleep timer and the alarm, in local fields and
 * views, and writes the whole setting again whenever the user changes any part of it. onResume
 * asks the box for both settings, and the receiver copies each reply into the fields and views.
 * Each edit, whether from the minute list, the time pickers, the switches or a SceneActivity
 * result, rebuilds a small payload from the fields and the switch state. The isFirst and
 * isFirstSleep flags stop the first switch change from being written back.
 */
package com.renrelio.aurabox1.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renrelio.aurabox1.Constant;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.widget.UISwitchButton;

/**
 * Shows and edits the sleep timer and the alarm. Settings are written to the device through
 * SPPService, and the view is refreshed from ACTION_ALARMACTIVITY_DATA_COME and
 * ACTION_ALARMACTIVITY_SLEEP_DATA broadcasts.
 */
public class AlarmActivity extends BaseActivity {
    public static final String TAG = "octopus.AlarmActivity";

    TextView tvSceneOne;
    TextView tvSceneTwo;
    TextView tvHour;
    TextView tvMin;
    TimePicker timePicker;
    UISwitchButton checkSleep;
    UISwitchButton checkTiming;
    ImageView imagelist;
    Menu menu;
    TextView textSleep;
    /**
     * These defaults stand until the box's replies or the user's choices replace them: 10 sleep
     * minutes, sleep scene 0, alarm at 0:00 with scene 1.
     */
    int sleepScene = 0;
    int sleepMin = 10;
    int alarmHour = 0;
    int alarmMin = 0;
    int alarmScene = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        isLastActivity = true;
        // initView must run before setListen, which attaches listeners to the views it finds. The
        // receiver is registered last and is unregistered in onDestroy.
        initView();
        setListen();
        // This only logs the request bytes. The request itself is written in onResume.
        DLog.i(TAG, "请求闹钟数据 0x33 : " + StringUtils.getHex(CmdManager.getAlarmInfoCmd()));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.ACTION_ALARMACTIVITY_DATA_COME);
        filter.addAction(Constant.ACTION_ALARMACTIVITY_SLEEP_DATA);
        registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constant.ACTION_ALARMACTIVITY_DATA_COME.equals(intent.getAction())) {
                // The bytes are kept in a field because freshViewByData reads them from there.
                cmd_data = intent.getByteArrayExtra(Constant.EXTRA_ALARMACTIVITY_DATA_COME);
                DLog.i(TAG, "闹钟界面接收信息 : " + StringUtils.getHex(cmd_data));
                freshViewByData();
            } else if (Constant.ACTION_ALARMACTIVITY_SLEEP_DATA.equals(intent.getAction())) {
                // [minute, scene, 0xff on / 0 off], kept like the alarm, and not sent straight back
                byte[] sleep = intent.getByteArrayExtra(Constant.EXTRA_ALARMACTIVITY_SLEEP_DATA);
                // Signed bytes read unchanged up to 127, which covers every menu choice up to 90.
                sleepMin = sleep[0];
                sleepScene = sleep[1];
                textSleep.setText("" + sleepMin);
                // setChecked runs while isFirstSleep is still true. If it fires the listener on
                // the first reply, the listener only clears the flag and writes nothing. Clearing
                // the flag again below makes the next user toggle write to the box.
                checkSleep.setChecked(sleep[2] == (byte) 0xff);
                isFirstSleep = false;
            }
        }
    };

    /**
     * Expects at least 4 bytes: [0] hour, [1] minute, [2] scene, [3] 0xff for enabled, and keeps
     * them for the next alarm setting. The bytes are signed Java bytes, which is fine for 0–23 and
     * 0–59.
     */
    private void freshViewByData() {
        int hour = cmd_data[0];
        int minute = cmd_data[1];
        alarmHour = hour;
        alarmMin = minute;
        alarmScene = cmd_data[2];
        tvMin.setText("" + minute);
        tvHour.setText("" + hour);

        // Any value other than 0xff counts as off.
        if (cmd_data[3] == (byte) 0xff) {
            checkTiming.setChecked(true);
        } else {
            checkTiming.setChecked(false);
        }
        // From here on, every change of checkTiming writes the alarm, because the listener no
        // longer skips a call.
        isFirst = false;
    }


    private byte[] cmd_data;
    private boolean isFirst = true;
    private boolean isFirstSleep = true;

    @Override
    protected void onResume() {
        super.onResume();
        DLog.i(TAG, "请求闹钟数据 0x33");
        // Both requests are sent on every resume, and replies come back through the receiver.
        SPPService.getInstance().write(CmdManager.getAlarmInfoCmd());
        SPPService.getInstance().write(CmdManager.getSleepTimeCmd());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
        menu.close();
        finish();
    }

    private void setListen() {
        DLog.i(TAG, "setListen 设置闹钟数据");
        textSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        AlarmActivity.this);
                alert.setTitle("Sleep minute");
                // Cancel is recognised by its index, so it must stay last. For example, tapping
                // "30" gives id 2, sets sleepMin to 30 and writes it with the current scene.
                final String items[] = new String[]{"10", "20", "30", "60", "90", "Cancel"};
                alert.setItems(items, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == items.length - 1) {
                            return;
                        }
                        textSleep.setText(items[id]);
                        sleepMin = Integer.parseInt(items[id]);
                        sendSetSleepTime(sleepMin, sleepScene);
                    }
                });
                alert.show();
            }
        });
        imagelist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.showMenu();
            }
        });

        checkSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // The first change is taken to come from loading the box's state and is not
                // written. Each later change sends the minute, the scene and the new switch state.
                if (isFirstSleep) {
                    isFirstSleep = false;
                } else {
                    sendSetSleepTime(sleepMin, sleepScene);
                }
            }
        });

        checkTiming.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    DLog.i(TAG, "checkTiming 设置数据");
                    sendSetAlarmTimeScene();
                }
            }
        });

        tvHour.setOnClickListener(new View.OnClickListener() {
            // Both time labels open the same 24-hour picker. It starts at the stored alarm time
            // and, once set, writes the hour and minute together.
            @Override
            public void onClick(View view) {
                // 设置时间
                new TimePickerDialog(AlarmActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker picker, int alarmHour,
                                                  int alarmMin) {
                                tvHour.setText("" + alarmHour);
                                tvMin.setText("" + alarmMin);
                                // The listener's parameters shadow the fields of the same names,
                                // so the fields are reached through AlarmActivity.this.
                                AlarmActivity.this.alarmHour = alarmHour;
                                AlarmActivity.this.alarmMin = alarmMin;
                                sendSetAlarmTimeScene();
                            }
                        }, alarmHour, alarmMin, true).show();
            }
        });

        tvMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 设置时间
                new TimePickerDialog(AlarmActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker picker, int alarmHour,
                                                  int alarmMin) {
                                tvHour.setText("" + alarmHour);
                                tvMin.setText("" + alarmMin);
                                AlarmActivity.this.alarmHour = alarmHour;
                                AlarmActivity.this.alarmMin = alarmMin;
                                sendSetAlarmTimeScene();
                            }
                        }, alarmHour, alarmMin, true).show();
            }
        });

        tvSceneOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AlarmActivity.this, SceneActivity.class);
                // Request code 1 returns the sleep scene and 2 returns the alarm scene, and
                // onActivityResult tells them apart by this code.
                startActivityForResult(i, 1);
            }
        });

        tvSceneTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AlarmActivity.this, SceneActivity.class);
                startActivityForResult(i, 2);
            }
        });

    }


    /**
     * The payload is [minute, scene, 0xff if the sleep switch is on else 0x00], each cut to its
     * low byte. For example, 90 minutes with scene 3 switched on gives 5A 03 FF.
     */
    void sendSetSleepTime(int minute, int sceneIndex) {
        byte[] data = new byte[3];
        data[0] = (byte) (minute & 0xFF);
        data[1] = (byte) (sceneIndex & 0x0ff);

        // The switch is read at send time, so inside its change listener this already gives the
        // new state.
        data[2] = (byte) (checkSleep.isChecked() ? 0xff : 0x00);

        byte[] cmdByte = CmdManager.getSetSleepTimeCmd(data);
        SPPService.getInstance().write(cmdByte);
    }

    /**
     * Only [scene, on/off] is sent here, and the minute is left out of this command.
     */
    void sendSetSleepScene(int sceneIndex) {
        byte[] data = new byte[2];

        data[0] = (byte) (sceneIndex & 0x0ff);
        data[1] = (byte) (checkSleep.isChecked() ? 0xff : 0x00);

        byte[] cmdByte = CmdManager.getSetSleepSceneCmd(data);
        SPPService.getInstance().write(cmdByte);
    }

    /**
     * The payload is [hour, minute, scene, 0xff if enabled else 0x00]. For example, 7:30 with
     * scene 1 switched on gives 07 1E 01 FF.
     */
    void sendSetAlarmTimeScene() {
        DLog.i(TAG, "设置闹钟数据");
        byte[] data = new byte[4];

        data[0] = (byte) (alarmHour & 0x0ff);
        data[1] = (byte) (alarmMin & 0x0ff);
        data[2] = (byte) (alarmScene & 0xff);
        data[3] = (byte) (checkTiming.isChecked() ? 0xff : 0x00);

        DLog.i("ALARM", "data : " + StringUtils.getHex(data));
        byte[] cmdByte = CmdManager.getSetAlarmTimeSceneCmd(data);
        SPPService.getInstance().write(cmdByte);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves both scenes unchanged and writes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null) {
                // The chosen index is read from the "scene" extra.
                sleepScene = data.getExtras().getInt("scene");
                sendSetSleepScene(sleepScene);
            } else if (requestCode == 2 && data != null) {
                alarmScene = data.getExtras().getInt("scene");
                DLog.i(TAG, "onActivityResult 设置闹钟数据");
                sendSetAlarmTimeScene();
            }
        }
    }

    private void initView() {

        tvSceneOne = (TextView) findViewById(R.id.tvSceneOne);
        tvSceneTwo = (TextView) findViewById(R.id.tvSceneTwo);
        timePicker = (TimePicker) findViewById(R.id.timePicker1);

        tvMin = (TextView) findViewById(R.id.tvMin);
        tvHour = (TextView) findViewById(R.id.tvHour);
        checkSleep = (UISwitchButton) findViewById(R.id.checkSleep);
        checkTiming = (UISwitchButton) findViewById(R.id.checkTiming);
        imagelist = (ImageView) findViewById(R.id.image_list);

        textSleep = (TextView) findViewById(R.id.textViewSleep);

        menu = new Menu(this);
    }
}
