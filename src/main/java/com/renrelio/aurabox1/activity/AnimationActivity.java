/*
 * An Android screen that assembles an animation from up to eight design frames held in slots 1 to
 * 8, previews it locally, streams it to a Bluetooth device or saves it. Tapping a slot records its
 * index, hands that slot's colour bytes to the design screen through the application's transfer
 * map, and the returned design lands back in the same slot in onActivityResult. Preview and play
 * both walk the filled slots in slot order, using the frame interval picked on the speed seek bar.
 * Thumbnails and frame drawables are cached in static maps keyed by design time stamp, so every
 * instance of this screen shares them.
 */
package com.renrelio.aurabox1.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.sqlite.AnimationDao;
import com.renrelio.aurabox1.sqlite.AnimationData;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.FileUtils;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnimationActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "octopus.AnimationActivity";
    /**
     * Maps slot number to design; a null value marks an empty slot, and keys 1 to 8 are seeded up
     * front so every slot can be looked up.
     */
    private Map<Integer, DesiginData> desigin_datas;
    private AnimationData animationData;
    private PopupWindow pop;
    /**
     * Slot chosen before opening the design screen; onActivityResult reads it to know which slot
     * to fill. Being static, it is shared by all instances.
     */
    private static int currentDesigin;
    /**
     * Duration of each frame in milliseconds, held at 8000, 3000 or 500 by the seek bar handling
     * and sent with each play command.
     */
    private long interval;
    /**
     * Thumbnail cache keyed by design time stamp; key 0 holds the placeholder image shown for
     * empty slots. Entries are never removed.
     */
    private static Map<Long, Bitmap> bitMapCache = new HashMap<Long, Bitmap>();
    /**
     * Frame drawable cache keyed by design time stamp, filled only through getDrawable.
     */
    private static Map<Long, Drawable> drawableCache = new HashMap<Long, Drawable>();
    /**
     * Rebuilt on every preview so it reflects the current slots and speed.
     */
    private AnimationDrawable frameAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation1);
        isLastActivity = true;
        DLog.i(TAG, "创建 Activity");
        // Order matters: the slot map must exist before initView, which builds the animation from
        // it; listeners need the views; initData refreshes thumbnails, so it runs last.
        resetDesignData();
        initView();
        setListen();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void resetDesignData() {
        // The map is only created when absent, so slots already filled are kept, while
        // animationData is always replaced.
        if (desigin_datas == null) {
            desigin_datas = new HashMap<Integer, DesiginData>();
            desigin_datas.put(1, null);
            desigin_datas.put(2, null);
            desigin_datas.put(3, null);
            desigin_datas.put(4, null);
            desigin_datas.put(5, null);
            desigin_datas.put(6, null);
            desigin_datas.put(7, null);
            desigin_datas.put(8, null);
        }
        animationData = new AnimationData();
    }

    private void initView() {
        img1 = (ImageView) findViewById(R.id.imageView1);
        img2 = (ImageView) findViewById(R.id.imageView2);
        img3 = (ImageView) findViewById(R.id.imageView3);
        img4 = (ImageView) findViewById(R.id.imageView4);
        img5 = (ImageView) findViewById(R.id.ImageView5);
        img6 = (ImageView) findViewById(R.id.ImageView6);
        img7 = (ImageView) findViewById(R.id.ImageView7);
        img8 = (ImageView) findViewById(R.id.ImageView8);
        
        ivAnimation = (ImageView) findViewById(R.id.ivAnimation);
        // Posted so it runs after layout, when widths and heights are known. The preview becomes a
        // square of the smaller side (600x400 gives 400x400) and each slot a square of img1's
        // width.
        ivAnimation.post(new Runnable() {

            @Override
            public void run() {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.min(ivAnimation.getWidth(), ivAnimation.getHeight()),Math.min(ivAnimation.getWidth(), ivAnimation.getHeight()));
                ivAnimation.setLayoutParams(params);
                
                int width = img1.getWidth();
                img1.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                img2.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                img3.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                img4.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                img5.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                img6.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                img7.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                img8.setLayoutParams(new LinearLayout.LayoutParams(width, width));
            }
        });

        speedSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        rdPreview = (RadioButton) findViewById(R.id.reset);
        rdPlay = (RadioButton) findViewById(R.id.play);
        rdSave = (RadioButton) findViewById(R.id.save);
        rdGallery = (RadioButton) findViewById(R.id.gallery);
        menu = new Menu(this);
        imagelist = (ImageView) findViewById(R.id.image_list);

        initAnimation();

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the thumb snaps to one of three stops: 0 to 32 goes to 0 and 8000 ms,
                // 33 to 65 to 50 and 3000 ms, 66 to 100 to 100 and 500 ms. Releasing at 40 gives
                // 50 and 3000 ms.
                int progress = seekBar.getProgress();
                if(progress >=0 && progress < 33){
                    seekBar.setProgress(0);
                    interval = 8000;
                }else if (progress >= 33 && progress < 66) {
                    seekBar.setProgress(50);
                    interval = 3000;
                } else if (progress >= 66 && progress <= 100) {
                    seekBar.setProgress(100);
                    interval = 500;
                }
                
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        // Starts at the fastest stop, matching the 500 ms interval set below.
        speedSeekBar.setProgress(100);
        interval = 500;

    }

    private void initData() {
        // An AnimationData left in the transfer map carries slot-to-time-stamp pairs; each time
        // stamp is looked up through DesignDao and stored in its slot, and the entry is removed
        // afterwards so it is consumed only once.
        AnimationData aData = (AnimationData) AuroBoxApplication.getInstance().getTransferMapElement("AnimationData");
        if (aData != null) {
            Map<Integer, Long> map = aData.getMap();
            for (Map.Entry<Integer, Long> item : map.entrySet()) {
                int index = item.getKey();
                long timeStamp = item.getValue();
                DesiginData desi = DesignDao.queryBeanByTimeStamp(timeStamp);
                desigin_datas.put(index, desi);
            }
            freshViews();
            AuroBoxApplication.getInstance().removeTransferMapElement("AnimationData");
        }

    }

    private void initAnimation() {
       
        frameAnim = new AnimationDrawable();
        // Re-derives the interval from the seek bar; any position other than the three snap stops
        // falls back to 8000 ms.
        int progress = speedSeekBar.getProgress();
        DLog.i(TAG, "progress : " + progress);
        if(progress == 0){
            interval = 8000;
        }else if(progress == 50){
            interval = 3000;
        }else if(progress == 100){
            interval = 500;
        }else{
            interval = 8000;
        }
        Set<Map.Entry<Integer, DesiginData>> entrySet = desigin_datas.entrySet();
        // The outer loop over 1 to 8 with a scan of the entries adds frames in slot order whatever
        // the HashMap's iteration order. Empty slots are skipped, so slots 2 and 5 filled give a
        // two-frame animation, each frame lasting the same interval.
        for (int i = 1; i <= 8; i++) {
            for (Map.Entry<Integer, DesiginData> item : entrySet) {
                int index = item.getKey();
                DesiginData data = item.getValue();
                if (data != null && index == i) {
                    DLog.i(TAG, "添加图片 : 次序 : " + item.getKey() + " , " + data.getTime_stamp());
                    Drawable drawable = getDrawable(data.getTime_stamp());
                    frameAnim.addFrame(drawable, (int) interval);
                }
            }
        }
        // Plays once through and stops, rather than looping.
        frameAnim.setOneShot(true); 
        ivAnimation.setBackgroundDrawable(frameAnim);
    }

    private void setListen() {
        img1.setOnClickListener(this);
        img2.setOnClickListener(this);
        img3.setOnClickListener(this);
        img4.setOnClickListener(this);
        img5.setOnClickListener(this);
        img6.setOnClickListener(this);
        img7.setOnClickListener(this);
        img8.setOnClickListener(this);
        rdPreview.setOnClickListener(this);
        rdPlay.setOnClickListener(this);
        rdSave.setOnClickListener(this);
        rdGallery.setOnClickListener(this);

        // The list icon opens the menu instead of going through this class's onClick.
        imagelist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                menu.showMenu();
            }
        });
    }

    @Override
    public void onClick(View view) {
        DLog.i(TAG, "点击8个图标按钮中得一个, 将 desigin_datas 放入缓冲区");
        // The outer switch groups the eight slot views; the inner switch turns the view id into
        // slot number 1 to 8.
        switch (view.getId()) {
        case R.id.imageView1:
        case R.id.imageView2:
        case R.id.imageView3:
        case R.id.imageView4:
        case R.id.ImageView5:
        case R.id.ImageView6:
        case R.id.ImageView7:
        case R.id.ImageView8:
            int id = view.getId();
            int index = -1;
            switch (id) {
            case R.id.imageView1:
                index = 1;
                break;
            case R.id.imageView2:
                index = 2;
                break;
            case R.id.imageView3:
                index = 3;
                break;
            case R.id.imageView4:
                index = 4;
                break;
            case R.id.ImageView5:
                index = 5;
                break;
            case R.id.ImageView6:
                index = 6;
                break;
            case R.id.ImageView7:
                index = 7;
                break;
            case R.id.ImageView8:
                index = 8;
                break;
            }
            DesiginData data = desigin_datas.get(index);
            currentDesigin = index;
            // Only a filled slot passes its colour bytes on; the design screen opens for empty
            // slots too.
            if (data != null) {
                AuroBoxApplication.getInstance().putTransferMapElement("color_byte", data.getData());
            }
            goDesignActivity();

            break;
        case R.id.reset: // 预览动画
            // Rebuilt before starting so slots changed since the last preview and the current
            // speed are used.
            initAnimation();
            if (frameAnim.isRunning()) {
                frameAnim.stop();
            }
            frameAnim.start();
            break;
        case R.id.play:

            // Counts only sent frames from 0, so the device receives consecutive indices even when
            // slots are skipped: slots 2 and 5 go out as indices 0 and 1.
            int cmdIndex = 0;
            Set<Map.Entry<Integer, DesiginData>> entrySet = desigin_datas.entrySet();
            for (int i = 1; i <= 8; i++) {
                for (Map.Entry<Integer, DesiginData> item : entrySet) {
                    int index1 = item.getKey();
                    DesiginData data1 = item.getValue();
                    if (data1 != null && index1 == i) {
                        DLog.i(TAG, "王小明 : " + StringUtils.getHex(data1.getData()));
                        byte[] animationCmd = CmdManager.getAnimationCmd(data1.getData(), cmdIndex++, interval);
                        SPPService.getInstance().write(animationCmd);
                    }
                }
            }
            break;
        case R.id.save:
            View conentView = getLayoutInflater().inflate(R.layout.pop_save_animation, null);
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // The popup is five sevenths of the screen width, e.g. 1080 px wide gives 771 px, and
            // as tall as its content.
            pop = new PopupWindow(conentView, (int) (screenWidth * 5.0 / 7), LinearLayout.LayoutParams.WRAP_CONTENT);
            // 设置popmenu可以获取焦点及软键盘弹出模式
            pop.setFocusable(true);
            pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            // Each call replaces the previous mode, so ADJUST_RESIZE is the mode that applies.
            pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            pop.showAtLocation((View) findViewById(R.id.ll_activity_animation), Gravity.CENTER, 0, 0);
            final EditText pop_save_et = (EditText) conentView.findViewById(R.id.pop_save_et);
            Button pop_cancel = (Button) conentView.findViewById(R.id.pop_cancel);
            Button pop_done = (Button) conentView.findViewById(R.id.pop_done);
            pop_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pop.dismiss();
                }
            });

            pop_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = pop_save_et.getText().toString();
                    // An empty name shows a toast and leaves the popup open for another try.
                    if (name == null || "".equals(name)) {
                        ToastUtils.showLongToast(getResources().getString(R.string.pop_save_name_empty));
                    } else {
                        // The current time becomes the saved animation's time stamp.
                        long timeMillis = System.currentTimeMillis();
                        // Built from the current slot map, empty slots included.
                        animationData = new AnimationData(desigin_datas);
                        animationData.setTime_stamp(timeMillis);
                        animationData.setName(name);
                        DLog.i(TAG, animationData.toString());
                        DLog.i(TAG, "result : " + AnimationDao.insert(animationData));
                        DLog.i(TAG, "数据库查询结果 : ");
                        // All stored animations are read back only to be logged; animationData
                        // ends up holding the last row read, and the cursor is closed before the
                        // popup is dismissed.
                        Cursor queryAll = AnimationDao.queryAll();
                        for (int i = 0; i < queryAll.getCount(); i++) {
                            animationData = new AnimationData(queryAll, i);
                            DLog.i(TAG, animationData.toString());
                        }
                        queryAll.close();
                        pop.dismiss();
                    }
                }
            });
            break;
        // 跳转到图库
        case R.id.gallery:
            // This screen is finished so it does not stay under the gallery in the back stack.
            startActivity(new Intent(getApplicationContext(), GalleryActivity.class));
            finish();
            break;
        }
    }

    private void goDesignActivity() {
        // Request code 1989 is the one onActivityResult checks for.
        startActivityForResult(new Intent(getApplicationContext(), AnimationDesignActivity.class), 1989);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.i(TAG, "onActivityResult : requestCode : " + requestCode + " , resultCode : " + resultCode);
        // Only this request code together with this result code is treated as a finished design:
        // it is taken from the transfer map under "desigin", stored in the slot recorded in
        // currentDesigin, the thumbnails are redrawn and the entry is removed.
        if (requestCode == 1989 && resultCode == 0x07e0) {
            DesiginData data2 = (DesiginData) AuroBoxApplication.getInstance().getTransferMapElement("desigin");
            desigin_datas.put(currentDesigin, data2);
            DLog.i(TAG, "获取的数据 : currentDesigin : " + currentDesigin + " , data2 : " + data2.toString());
            freshViews();
            AuroBoxApplication.getInstance().removeTransferMapElement("desigin");
        }
    }

    private void freshViews() {
        // FIT_XY is set only on img1; the other slots keep the scale type from the layout.
        img1.setScaleType(ImageView.ScaleType.FIT_XY);
        // Every slot is redrawn, so empty slots show the placeholder from getBitMap.
        img1.setImageBitmap(getBitMap(1));
        img1.setScaleType(ImageView.ScaleType.FIT_XY);
        img2.setImageBitmap(getBitMap(2));
        img3.setImageBitmap(getBitMap(3));
        img4.setImageBitmap(getBitMap(4));
        img5.setImageBitmap(getBitMap(5));
        img6.setImageBitmap(getBitMap(6));
        img7.setImageBitmap(getBitMap(7));
        img8.setImageBitmap(getBitMap(8));
    }

    /**
     * View fields filled in initView and used by the listeners and refresh methods.
     */
    ImageView ivAnimation;
    ImageView imagelist;
    RadioButton rdPreview;
    RadioButton rdPlay;
    RadioButton rdSave;
    RadioButton rdGallery;
    ImageView img1;
    ImageView img2;
    ImageView img3;
    ImageView img4;
    ImageView img5;
    ImageView img6;
    ImageView img7;
    ImageView img8;
    TextView tvSlow;
    TextView tvNormal;
    TextView tvFast;
    SeekBar speedSeekBar;
    Menu menu;

    public Bitmap getBitMap(int index) {
        DLog.i(TAG, "desigin_datas : size : " + desigin_datas.size() + " \ndesigin_datas : " + desigin_datas.toString());
        DesiginData desiginData = desigin_datas.get(index);
        // An empty slot keeps time stamp 0, which selects the placeholder image.
        long time_stamp = 0;
        if (desiginData != null) {
            time_stamp = desiginData.getTime_stamp();
        }
        Bitmap bitMap = bitMapCache.get(time_stamp);
        if (bitMap == null) {
            // A filled slot loads its saved image file by time stamp and caches it, so each design
            // image is read from storage once per process.
            if (time_stamp != 0) {
                bitMap = FileUtils.getLoacalBitmap(time_stamp);
                bitMapCache.put(time_stamp, bitMap);
            } else if (time_stamp == 0) {
                bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.animation_img_add);
                bitMapCache.put(0L, bitMap);
            }
        }
        return bitMap;
    }

    public static Drawable getDrawable(long time_stamp) {
        // Static so initAnimation can build frames from time stamps alone; each path is turned
        // into a Drawable once and then served from the cache.
        Drawable drawable = drawableCache.get(time_stamp);
        if (drawable == null) {
            drawable = Drawable.createFromPath(FileUtils.getLoacalBitmapPath(time_stamp));
            drawableCache.put(time_stamp, drawable);
        }
        return drawable;
    }

}
