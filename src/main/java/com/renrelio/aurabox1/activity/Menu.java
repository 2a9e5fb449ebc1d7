/*
 * Builds a left sliding menu attached to a host activity, with nine entries that each start one
 * screen and then finish the host. btnArray and classArray are matched by index, so entry i
 * launches classArray[i]. An upgrade prompt can also be built and shown when the stored update
 * flag is set and SPPService reports a connection; answering yes writes the upgrade command and
 * clears the flag.
 */
package com.renrelio.aurabox1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class Menu {

    SlidingMenu slidingMenu;
    Activity activity;
    /**
     * Sized to nine to match classArray and the nine lookups in the constructor; the click loop
     * walks the full length, so a lookup returning null would throw there.
     */
    LinearLayout[] btnArray = new LinearLayout[9];
    public static final String TAG = "octopus.Menu";

    private int activity_order;
    /**
     * Order must match btnArray; index 7, the notification screen, is the entry gated by API level
     * in the click handler.
     */
    Class<?> classArray[] = { LightActivity.class, MusicActivity.class,
            AlarmActivity.class, GalleryActivity.class, DesignActivity.class,
            ConnectActivity.class, AnimationActivity.class,
            NotificationActivity.class, FontActivity.class };
    private Dialog updateDialog;

    public Menu(Activity activity) {
        this.activity = activity;
        slidingMenu = new SlidingMenu(activity);
        View view = View.inflate(activity, R.layout.leftmenu, null);
        slidingMenu.setMenu(view);
        slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
        // Example: on a 1080-pixel-wide display the offset is 1080 * 18 / 100 = 194 pixels, since
        // integer division drops the fraction.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // 菜单打开后主界面留出的宽度为窗口的18%
        slidingMenu.setBehindOffset(width * 18 / 100);

        btnArray[0] = (LinearLayout) view.findViewById(R.id.btn_leftmenu_lignt);
        btnArray[1] = (LinearLayout) view.findViewById(R.id.btn_leftmenu_music);
        btnArray[2] = (LinearLayout) view.findViewById(R.id.btn_leftmenu_alarm);
        btnArray[3] = (LinearLayout) view
                .findViewById(R.id.btn_leftmenu_gallery);
        btnArray[4] = (LinearLayout) view
                .findViewById(R.id.btn_leftmenu_design);
        btnArray[5] = (LinearLayout) view
                .findViewById(R.id.btn_leftmenu_connect);
        btnArray[6] = (LinearLayout) view
                .findViewById(R.id.btn_leftmenu_animation);
        btnArray[7] = (LinearLayout) view
                .findViewById(R.id.btn_leftmenu_notifications);
        btnArray[8] = (LinearLayout) view.findViewById(R.id.btn_leftmenu_font);

        DLog.i(TAG,
                "activity 类型 : " + activity.getClass() + " , activity instanceof LightActivity : " + (activity instanceof LightActivity));

        for (int i = 0; i < btnArray.length; i++) {
            // Copied into a final local so each click handler keeps its own entry index rather
            // than the loop variable.
            final int index = i;
            btnArray[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {

                        // Entry 7 opens only on API 18 (JELLY_BEAN_MR2) or newer; on older systems
                        // it shows a toast and does not navigate.
                        if (index == 7) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                                Intent intent = new Intent(activity,
                                        classArray[index]);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(
                                        R.anim.slide_in_right,
                                        R.anim.slide_out_left);
                                activity.finish();

                            } else {
                                Toast.makeText(AuroBoxApplication.getInstance(), R.string.connection_version, Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            Intent intent = new Intent(activity,
                                    classArray[index]);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(
                                    R.anim.slide_in_right,
                                    R.anim.slide_out_left);
                            // The host is finished after the target starts, so picking the current
                            // screen's own entry starts a fresh copy of it and closes the old one.
                            activity.finish();

                            // 2 表示已连接
                            if(SPPService.getInstance().getState() != SPPService.STATE_CONNECTED) {
                                Toast.makeText(AuroBoxApplication.getInstance(),
                                        R.string.connection_data_not,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        // Any exception from building or launching the intent is printed and not
                        // rethrown.
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    public void close() {
        slidingMenu.closeMenu();
    }

    /**
     * Builds the upgrade prompt and keeps it in updateDialog so showDialog can reuse it.
     */
    private void initDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        //设置对话框标题
        dialog.setTitle("Equipment upgrades prompt");
        //设置显示的内容
        dialog.setMessage("If you want update you device, press yes, and you will quit the app, during the update, you cant connect the device, please connect it later!");
        //添加确定按钮点击事件
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DLog.i(TAG, "发送升级命令");
                SPPService.getInstance().write(CmdManager.getIsDeviceUpdateCmd(true));
                // Clearing the stored flag after the command is written keeps showDialog from
                // offering the upgrade again.
                SharedPerferenceUtils.saveIsUpdateDeviceSoftware(false);
                dialog.dismiss();
            }
        });
        //添加取消按钮点击事件
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        updateDialog = dialog.create();
    }

    /**
     * Shows the prompt only when the stored flag is true and SPPService reports STATE_CONNECTED;
     * once the dialog exists it is dismissed and shown again rather than rebuilt.
     */
    private void showDialog(){
        boolean isUpdateDevice = SharedPerferenceUtils.getIsUpdateDeviceSoftware();
        DLog.i(TAG, "是否需要弹出对话框 : " + isUpdateDevice + " , SPPService.getInstance().getState() : " + SPPService.getInstance().getState());
        if(isUpdateDevice && SPPService.getInstance().getState() == SPPService.STATE_CONNECTED){
            if(updateDialog != null){
                updateDialog.dismiss();
            }else {
                initDialog();
            }
            updateDialog.show();
        }
    }
}
