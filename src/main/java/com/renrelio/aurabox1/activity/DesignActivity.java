/*
 * Lets the user paint a 10-by-10 grid of cells, then save the design or send it over the Bluetooth
 * serial link. onCreate sizes the cells from the screen width and unpacks an optional 50-byte
 * design left in the application's transfer map. It then installs a GridView whose adapter hands
 * back one fixed ImageView per cell. Touches on the grid set both a cell's shown color and its
 * 4-bit code in color_byte, using the pair chosen in doClick. modelClick packs the 100 codes two
 * per byte, either for saving through DesignDao with a thumbnail or for sending via sendData, and
 * its reset case clears them.
 */
package com.renrelio.aurabox1.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.SppProc;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;
import com.renrelio.aurabox1.util.ColorUtils;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.DisPlayUtils;
import com.renrelio.aurabox1.util.FileUtils;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.util.ToastUtils;

public class DesignActivity extends BaseActivity {

    public static final String TAG = "octopus.DesignActivity";
    GridView gv;
    ImageView imageList;
    ImageView img;
    int screenWidth, spacing;
    Menu menu;
    private PopupWindow pop;
    /**
     * ARGB painted onto touched cells. Its starting value pairs with the COLOR2 code set as
     * current_color in onCreate, the same pair doClick assigns for the color2 button.
     */
    int color = 0xff87b828;
    /**
     * One view per cell, created in initView and returned as-is by ImageAdapter, so index i is
     * both the adapter position and the color_byte index the touch handler writes.
     */
    ImageView[] images = new ImageView[100];
    /**
     * A single record reused by every save in modelClick; each save overwrites its data, name,
     * type and time stamp before inserting it.
     */
    private final DesiginData design_data = new DesiginData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design);
        isLastActivity = true;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenWidth = DisPlayUtils.getMetricsWidth();
        // Integer division runs before the multiply, so spacing steps in twelves: a 1080-pixel
        // width gives 1080 / 240 * 12 = 48, and 720 gives 36.
        spacing = screenWidth / 240 * 12;
        DLog.i(TAG, "====onCreate==========" + screenWidth);

        img = (ImageView) findViewById(R.id.imageView1);
        initView();

        setListen();

        // Must match the starting value of color, so cells painted before any color button is
        // pressed store the code for the color they show.
        current_color = SppProc.BOX_COLOR.COLOR2.getByte();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        menu.close();
        finish();
    }

    private void setListen() {
        // Tapping the list icon shows the menu built at the end of initView.
        imageList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.showMenu();
            }
        });

        // Painting hit-tests the raw screen point against each of the 100 cells, on the first
        // touch and on every move, so dragging colors each cell the finger passes over.
        gv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        float x = event.getRawX();
                        float y = event.getRawY();
                        for (int i = 0; i < images.length; i++) {
                            int[] left_top = new int[2];
                            images[i].getLocationInWindow(left_top);
                            Rect rect = new Rect();
                            images[i].getLocalVisibleRect(rect);
                            // Each cell's square is taken as (screenWidth - 32) / 10 in integer
                            // arithmetic, e.g. 1048 / 10 = 104 on a 1080-pixel screen. Only a
                            // point strictly inside that square, edges excluded, paints the cell.
                            float cellSize = (screenWidth - 32) / 10;
                            if (x > left_top[0] && x < left_top[0] + cellSize && y > left_top[1] && y < left_top[1] + cellSize) {
                                // Both the shown color and the stored code are written, so the
                                // screen and color_byte stay in step until the adapter redraws the
                                // cell from color_byte.
                                images[i].setBackgroundColor(color);
                                color_byte[i] = current_color;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_MOVE:
                        float tx = event.getRawX();
                        float ty = event.getRawY();
                        for (int i = 0; i < images.length; i++) {
                            int[] left_top = new int[2];
                            images[i].getLocationInWindow(left_top);
                            Rect rect = new Rect();
                            images[i].getLocalVisibleRect(rect);
                            float cellSize = (screenWidth - 32) / 10;
                            if (tx > left_top[0] && tx < left_top[0] + cellSize
                                    && ty > left_top[1] && ty < left_top[1] + cellSize) {
                                images[i].setBackgroundColor(color);
                                color_byte[i] = current_color;
                            }
                        }
                        break;
                }

                // Returning false leaves the event unconsumed, so the GridView's own touch
                // handling still runs after this listener.
                return false;
            }
        });
    }

    private void initView() {

        for (int i = 0; i < 100; i++) {
            images[i] = new ImageView(this);
            // The cell size is the screen width minus spacing, split ten ways. For example, (1080
            // - 48) / 10 = 103. Set once here: new params in getView would drop the ones GridView
            // marks when it measures cell 0, and that cell would never be attached to the window.
            images[i].setLayoutParams(new AbsListView.LayoutParams((screenWidth - spacing) / 10,
                    (screenWidth - spacing) / 10));
        }
        // A design handed over by another screen arrives packed, two cells per byte. It is removed
        // right after reading so it is used once; a later start without it begins with an all-zero
        // grid.
        byte[] tmp = (byte[]) AuroBoxApplication.getInstance().getTransferMapElement("color_byte");
        AuroBoxApplication.getInstance().removeTransferMapElement("color_byte");
        color_byte = new byte[100];
        if (tmp != null)
            DLog.i(TAG, "tmp : " + tmp.length);
        // Only a 50-byte payload is unpacked; null or any other length leaves all 100 codes at
        // zero. The low nibble is the even cell and the high nibble the odd one, so 0x52 gives
        // cell 0 code 2 and cell 1 code 5. Masking with 0xF0 before the shift keeps the result in
        // 0..15 even for negative bytes.
        if (tmp != null && tmp.length == 50) {
            for (int i = 0; i < 50; i++) {
                color_byte[2 * i] = (byte) (tmp[i] & 0x0F);
                color_byte[2 * i + 1] = (byte) ((tmp[i] & 0xF0) >> 4);
            }
            DLog.i(TAG, "===================================================");
            DLog.i(TAG, StringUtils.getHex(color_byte));
            DLog.i(TAG, "===================================================");
        }
        gv = (GridView) findViewById(R.id.gridView1);
        ViewGroup.LayoutParams layoutParams = gv.getLayoutParams();
        // Height equals width so the grid area is square. With spacing 48 the gaps are 48 / 12 - 1
        // = 3 pixels.
        layoutParams.height = screenWidth;
        gv.setLayoutParams(layoutParams);
        gv.setVerticalSpacing(spacing / 12 - 1);
        gv.setHorizontalSpacing(spacing / 12 - 1);
        // The adapter must be set after images and color_byte exist, because getView reads both
        // for every position.
        gv.setAdapter(new ImageAdapter());
        imageList = (ImageView) findViewById(R.id.image_list);
        menu = new Menu(this);
    }

    /**
     * Each color button sets a matching pair: the ARGB shown on screen and the byte code from
     * SppProc.BOX_COLOR stored per cell. Any other id leaves the current pair unchanged.
     */
    public void doClick(View v) {
        v.getBackground();
        switch (v.getId()) {
            case R.id.color1:
                color = 0xffb71c25;
                current_color = SppProc.BOX_COLOR.COLOR1.getByte();
                break;
            case R.id.color2:
                color = 0xff87b828;
                current_color = SppProc.BOX_COLOR.COLOR2.getByte();
                break;
            case R.id.color3:
                color = 0xff0000ff;
                current_color = SppProc.BOX_COLOR.COLOR3.getByte();
                break;
            case R.id.color4:
                color = 0xffecae32;
                current_color = SppProc.BOX_COLOR.COLOR4.getByte();
                break;
            case R.id.color5:
                color = 0xff319bd0;
                current_color = SppProc.BOX_COLOR.COLOR5.getByte();
                break;
            case R.id.color6:
                color = 0xff86167a;
                current_color = SppProc.BOX_COLOR.COLOR6.getByte();
                break;
            case R.id.color7:
                color = 0xffffffff;
                current_color = SppProc.BOX_COLOR.COLOR7.getByte();
                break;
            case R.id.color8:
                color = 0xff000000;
                current_color = SppProc.BOX_COLOR.COLOR8.getByte();
                break;

            default:
                break;
        }
    }

    /**
     * Dispatches the bottom buttons: save opens a naming popup, reset blanks the grid, play sends
     * the design, and gallery opens GalleryActivity and closes this screen.
     */
    public void modelClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                DLog.i(TAG, "保存");
                View popView = getLayoutInflater().inflate(R.layout.pop_save_design, null);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;

                // Popup width is five sevenths of the display width, e.g. 1080 * 5 / 7 = 771 after
                // truncation.
                pop = new PopupWindow(popView, (int) (screenWidth * 5.0 / 7.0),
                        WindowManager.LayoutParams.WRAP_CONTENT);
                pop.setFocusable(true);

                pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

                pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                pop.showAtLocation((View) findViewById(R.id.rl_activity_design), Gravity.CENTER, 0, 0);

                final EditText pop_save_et = (EditText) popView.findViewById(R.id.pop_save_et);
                Button pop_local = (Button) popView.findViewById(R.id.pop_local);
                Button pop_popular = (Button) popView.findViewById(R.id.pop_popular);
                Button pop_flag = (Button) popView.findViewById(R.id.pop_flag);
                Button pop_no = (Button) popView.findViewById(R.id.pop_no);
                Button pop_cancel = (Button) popView.findViewById(R.id.pop_cancel);

                // The packed snapshot is taken when the popup opens, not when a save button is
                // pressed. Each byte holds the odd cell's code in the high nibble and the even
                // cell's code in the low nibble, the inverse of the unpacking in initView: codes 2
                // and 5 for cells 0 and 1 give 0x52.
                data_50 = new byte[50];
                for (int i = 0; i < data_50.length; i++) {
                    data_50[i] = (byte) (((color_byte[2 * i + 1] & 0x0F) << 4) + (color_byte[2 * i] & 0x0F));
                }
                design_data.setData(data_50);
                design_data.setWidth(10);
                design_data.setHeight(10);

                // The four save buttons differ only in the gallery type they record: LOCAL,
                // POPULAR, FLAGS or NOLETTER. An empty name shows a toast and keeps the popup
                // open.
                pop_local.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DLog.i(TAG, "本地");
                        String name = pop_save_et.getText().toString();
                        if (name == null || "".equals(name)) {
                            ToastUtils.showLongToast(getResources().getString(R.string.pop_save_name_empty));
                        } else {
                            // The same millisecond time stamp is stored in the record and used as
                            // the thumbnail file name, which ties the two together.
                            long currentTimeMillis = System.currentTimeMillis();
                            design_data.setTime_stamp(currentTimeMillis);
                            design_data.setName(name);
                            design_data.setGarrely_type(DesiginData.GARRELY_TYPE.LOCAL);
                            //保存到数据库
                            DesignDao.insert(design_data);
                            //保存图片到本地
                            Bitmap convertViewToBitmap = convertViewToBitmap(gv);
                            FileUtils.saveMyBitmap(currentTimeMillis + "", convertViewToBitmap);

                            pop.dismiss();
                        }
                    }
                });

                pop_popular.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DLog.i(TAG, "本地");
                        String name = pop_save_et.getText().toString();
                        if (name == null || "".equals(name)) {
                            ToastUtils.showLongToast(getResources().getString(R.string.pop_save_name_empty));
                        } else {
                            long currentTimeMillis = System.currentTimeMillis();
                            design_data.setTime_stamp(currentTimeMillis);
                            design_data.setName(name);
                            design_data.setGarrely_type(DesiginData.GARRELY_TYPE.POPULAR);
                            //保存到数据库
                            DesignDao.insert(design_data);
                            //保存图片到本地
                            Bitmap convertViewToBitmap = convertViewToBitmap(gv);
                            FileUtils.saveMyBitmap(currentTimeMillis + "", convertViewToBitmap);

                            pop.dismiss();
                        }
                    }
                });

                pop_flag.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DLog.i(TAG, "本地");
                        String name = pop_save_et.getText().toString();
                        if (name == null || "".equals(name)) {
                            ToastUtils.showLongToast(getResources().getString(R.string.pop_save_name_empty));
                        } else {
                            long currentTimeMillis = System.currentTimeMillis();
                            design_data.setTime_stamp(currentTimeMillis);
                            design_data.setName(name);
                            design_data.setGarrely_type(DesiginData.GARRELY_TYPE.FLAGS);
                            //保存到数据库
                            DesignDao.insert(design_data);
                            //保存图片到本地
                            Bitmap convertViewToBitmap = convertViewToBitmap(gv);
                            FileUtils.saveMyBitmap(currentTimeMillis + "", convertViewToBitmap);

                            pop.dismiss();
                        }
                    }
                });

                pop_no.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DLog.i(TAG, "本地");
                        String name = pop_save_et.getText().toString();
                        if (name == null || "".equals(name)) {
                            ToastUtils.showLongToast(getResources().getString(R.string.pop_save_name_empty));
                        } else {
                            long currentTimeMillis = System.currentTimeMillis();
                            design_data.setTime_stamp(currentTimeMillis);
                            design_data.setName(name);
                            design_data.setGarrely_type(DesiginData.GARRELY_TYPE.NOLETTER);
                            //保存到数据库
                            DesignDao.insert(design_data);
                            //保存图片到本地
                            Bitmap convertViewToBitmap = convertViewToBitmap(gv);
                            FileUtils.saveMyBitmap(currentTimeMillis + "", convertViewToBitmap);

                            pop.dismiss();
                        }
                    }
                });

                pop_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DLog.i(TAG, "取消");
                        pop.dismiss();
                    }
                });
                break;
            case R.id.reset:
                // Cells turn black on screen and every code returns to zero, so a following play
                // or save sends an all-zero design.
                for (int i = 0; i < images.length; i++) {
                    images[i].setBackgroundColor(0xff000000);
                    color_byte = new byte[100];
                }
                break;
            case R.id.play:
                // Packed the same way as for saving, then framed and written to the Bluetooth link
                // by sendData.
                byte[] packedCells = new byte[50];

                for (int i = 0; i < packedCells.length; i++) {
                    packedCells[i] = (byte) (((color_byte[2 * i + 1] & 0x0F) << 4)
                            + (color_byte[2 * i] & 0x0F));
                }
                DLog.i(TAG, "50字节数组 : " + StringUtils.getHex(packedCells));
                sendData(packedCells);
                break;
            case R.id.gallery:
                startActivity(new Intent(DesignActivity.this, GalleryActivity.class));
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Builds a 54-byte payload of four fixed header bytes followed by the first 50 bytes of
     * mBuffer, which must hold at least 50 or the copy throws. CmdManager turns the payload into
     * the set-box-color command, and the result is written through the SPPService singleton.
     */
    private void sendData(byte[] mBuffer) {
        byte[] data = new byte[54];
        data[0] = 0;
        data[1] = 10;
        data[2] = 10;
        data[3] = 4;
        for (int i = 4; i < data.length; i++) {
            data[i] = mBuffer[i - 4];
        }
        mBuffer = CmdManager.getSetBoxColorCmd(data);
        SPPService.getInstance().write(mBuffer);
    }

    /**
     * Serves the preallocated cell views and ignores convertView, so each position always returns
     * the same view object that the touch handler hit-tests.
     */
    class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int position) {
            return images[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A redraw takes the cell's look from its stored code, through ColorUtils, as a
            // background resource, replacing any color set directly by painting.
            int colorByData = ColorUtils.getColorByData(color_byte[position]);
            images[position].setBackgroundResource(colorByData);
            return images[position];
        }

    }

    /**
     * Renders the view into a full-size ARGB_8888 bitmap with anti-aliasing and bitmap filtering
     * added to every paint, then scales it to a fifth per side: 1080 by 1080 becomes 216 by 216.
     * The view must already be laid out, since a zero width or height makes Bitmap.createBitmap
     * throw.
     */
    public Bitmap convertViewToBitmap(View view) {
        DLog.i(TAG, "view : width : " + view.getWidth() + " , height : " + view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        view.draw(canvas);
        return FileUtils.scaleBitmap(bitmap, view.getWidth() / 5, view.getHeight() / 5);
    }

    /**
     * Code stored into color_byte for each painted cell; set together with color in doClick.
     */
    private byte current_color;
    /**
     * Last packed snapshot built when the save popup opens; also handed to design_data.
     */
    private byte[] data_50;
    /**
     * One 4-bit color code per cell, 100 entries indexed like images; replaced wholesale in
     * initView and on reset.
     */
    private byte[] color_byte;
}
