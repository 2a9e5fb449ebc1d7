/*
 * Lets the user paint a 10 by 10 grid of cells and save the result as an animation design. A
 * swatch chosen in doClick sets two values: the ARGB colour painted on screen and the colour byte
 * stored for each cell in color_byte. Touches on the grid copy both values into every cell under
 * the finger. A design passed in under the transfer-map key "color_byte" as 50 packed bytes is
 * unpacked into the 100 cells at start. On Done the cells are packed back into 50 bytes, stored
 * through DesignDao with a thumbnail file, and handed back under "desigin".
 */
package com.renrelio.aurabox1.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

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

/**
 * 动画设计界面
 */
public class AnimationDesignActivity extends BaseActivity
{
	public static final String TAG = "octopus.DesignActivity";
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation_design);
        screenWidth = DisPlayUtils.getScreenWidth();
        // Integer division runs first, so a 1080 px wide screen gives 1080 / 240 = 4, times 12 =
        // 48. The spacing is therefore always a multiple of 12, and each cell gets (1080 - 48) /
        // 10 = 103 px.
        spacing = screenWidth / 240 * 12;
        img = (ImageView) findViewById(R.id.imageView1);
        initView();
        setListen();
        
        // Matches the default of color, which is the value doClick assigns for the color2 swatch,
        // so painting before any swatch is chosen stores a matching byte.
        current_color = SppProc.BOX_COLOR.COLOR2.getByte();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        finish();
    }
    
    private void setListen()
    {
        imageList.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
               finish();
            }
        });
        
        // Runs on every touch event, down and move alike, so dragging paints each cell the finger
        // crosses.
        gv.setOnTouchListener(new View.OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                float raw_x = event.getRawX();
                float raw_y = event.getRawY();
                
                // Tests all 100 cells against the raw screen point, using each cell's window
                // position and a square of side (screenWidth - 32) / 10, which is 104 px on a 1080
                // px screen.
                for (int i = 0; i < images.length; i++) {
                    int[] location = new int[2];
                    images[i].getLocationInWindow(location);
                    Rect rect = new Rect();
                    images[i].getLocalVisibleRect(rect);
                    float width = (screenWidth-32)/10;
                    if ((raw_x > location[0] && raw_x < (location[0] + width)) && (raw_y > location[1] && raw_y < (location[1] + width))) {
                        images[i].setBackgroundColor(color);
                        color_byte[i] = current_color;
                    }
                }
                return false;
            }
        });
    }
    private void initView()
    {
        for (int i = 0; i < images.length; i++) {
            images[i] = new ImageView(this);
            // set once: new params in getView would leave the cell GridView measures unattached
            images[i].setLayoutParams(new AbsListView.LayoutParams((screenWidth-spacing)/10, (screenWidth-spacing)/10));
        }
        
        // The entry is removed right after it is read, so the same design is not loaded again the
        // next time this screen opens without one.
        byte[] tmp = (byte[]) AuroBoxApplication.getInstance().getTransferMapElement("color_byte");
        DLog.i(TAG, "初始化动画设计界面, 移除传入缓冲区的数据");
        AuroBoxApplication.getInstance().removeTransferMapElement("color_byte");
        // All cells start at zero, and input that is absent or not exactly 50 bytes leaves them
        // that way.
        color_byte = new byte[100];
        
        if (tmp != null)
        	DLog.i(TAG, "tmp : " + tmp.length);
        
        if (tmp != null && tmp.length == 50) {
			for (int i = 0; i < 50; ++i) {
				// Each input byte holds two cells: the low nibble for the even cell and the high
				// nibble for the next one. For example, 0x52 in tmp[0] gives color_byte[0] = 2 and
				// color_byte[1] = 5.
				color_byte[i * 2] = (byte) (tmp[i] & 0x0F);
				color_byte[i * 2 + 1] = (byte) ((tmp[i] & 0XF0) >> 4); 
			}
			DLog.i(TAG, "===================================================");
			DLog.i(TAG, StringUtils.getHex(color_byte));
			DLog.i(TAG, "===================================================");
		} 
        
        gv = (GridView) findViewById(R.id.gridView1);
        ViewGroup.LayoutParams params = gv.getLayoutParams();
        params.height = screenWidth;
        gv.setLayoutParams(params);
        // spacing / 12 equals screenWidth / 240, so a 1080 px screen gets 4 - 1 = 3 px gaps.
        gv.setVerticalSpacing(((spacing / 12) - 1));
        gv.setHorizontalSpacing((spacing / 12) - 1);
        
        // The adapter colours cells from color_byte, so it must be set after color_byte is filled
        // above.
        gv.setAdapter(new ImageAdapter());
        
        imageList = (ImageView) findViewById(R.id.image_list);
    }
    
    /**
     * Sets two parallel values for the clicked swatch: color, the ARGB value painted on screen,
     * and current_color, the byte stored for painted cells. Ids outside the eight swatches change
     * neither value.
     */
    public void doClick(View v)
    {
        v.getBackground();
        
        switch (v.getId())
        {
            case R.id.color1:
            	color = 0xFFB71C25;
            	current_color = SppProc.BOX_COLOR.COLOR1.getByte();
                break;
            case R.id.color2:
                color = 0xFF87B828;
                current_color = SppProc.BOX_COLOR.COLOR2.getByte();
                break;
            case R.id.color3:
            	color = 0xFF0000FF;
            	current_color = SppProc.BOX_COLOR.COLOR3.getByte();
                break;
            case R.id.color4:
            	color = 0xFFECAE32;
            	current_color = SppProc.BOX_COLOR.COLOR4.getByte();
                break;
            case R.id.color5:
            	color = 0xFF319BD0;
            	current_color = SppProc.BOX_COLOR.COLOR5.getByte();
                break;
            case R.id.color6:
            	color = 0xFF86167A;
            	current_color = SppProc.BOX_COLOR.COLOR6.getByte();
                break;
            case R.id.color7:
            	color = 0xFFFFFFFF;
            	current_color = SppProc.BOX_COLOR.COLOR7.getByte();
                break;
            case R.id.color8:
                color = 0xFF000000;
                current_color = SppProc.BOX_COLOR.COLOR8.getByte();
                break;
            default:
                break;
        }
    }
    
    public void modelClick(View v)
    {
        switch (v.getId())
        {
            case R.id.reset:
                for (int i = 0; i < images.length; i++) {
                    images[i].setBackgroundColor(0xFF000000);
                    color_byte = new byte[100];
                }
                break;
            case R.id.done:
                DLog.i(TAG, "保存");
                data_50 = new byte[50];
                // Reverses the unpacking in initView: the odd cell goes to the high nibble and the
                // even cell to the low one, so cells 2 and 5 give (5 << 4) + 2 = 0x52. Only the
                // low 4 bits of each cell survive.
                for (int i = 0; i < data_50.length; i++) {
                	data_50[i] = (byte) (((color_byte[i * 2 + 1] & 0XF) << 4) + (color_byte[i * 2] & 0xf));
                }
                design_data.setData(data_50);
                // One timestamp serves as the time stamp, the record name and the thumbnail file
                // name, which ties the database row to its image.
                long timeStamp = System.currentTimeMillis();
                design_data.setTime_stamp(timeStamp);
                design_data.setName(timeStamp + "");
                design_data.setWidth(10);
                design_data.setHeight(10);
                design_data.setGarrely_type(DesiginData.GARRELY_TYPE.ANIMATION);
                DesignDao.insert(design_data);
                // Needs gv to be laid out, because Bitmap.createBitmap rejects a zero width or
                // height.
                Bitmap bitmap = convertViewToBitmap(gv);
                FileUtils.saveMyBitmap(timeStamp + "", bitmap);
                
                DLog.i(TAG, "在设计界面点击 Done, 将设计数据放入缓冲区");
                AuroBoxApplication.getInstance().putTransferMapElement("desigin", design_data);
                setResult(0x7E0, new Intent(getApplicationContext(), AnimationActivity.class));
                
                finish();
                break;
            case R.id.cancel:
            	finish();
            	break;
            case R.id.image_list:
            	finish();
            	break;
            default:
                break;
        }
    }
    
    ImageView img;
    GridView gv;
    ImageView imageList;
    int screenWidth;
    int spacing;
    
    int color = 0xFF87B828;
    private byte[] data_50;
    private final DesiginData design_data = new DesiginData();
    
    /**
     * Hands out the prebuilt cells from images and ignores convertView, so each position always
     * gets the same view. getView repaints that view from color_byte through
     * ColorUtils.getColorByData, so any redraw of the grid shows the stored bytes rather than the
     * ARGB colour painted on touch.
     */
    class ImageAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return images.length;
        }
        
        @Override
        public Object getItem(int position)
        {
            return images[position];
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            int id = ColorUtils.getColorByData(color_byte[position]);
            images[position].setBackgroundResource(id);
            return images[position];
        }
    }
    
    ImageView[] images = new ImageView[100];
    private byte current_color;
    private byte[] color_byte;
    
    /**
     * Builds a 54-byte payload from four fixed header bytes followed by data[0] to data[49], so
     * data needs at least 50 bytes. The payload is wrapped by CmdManager.getSetBoxColorCmd and
     * written to SPPService.
     */
    private void sendData(byte[] data)
    {
        byte[] tmp = new byte[54];
        tmp[0] = 0;
        tmp[1] = 10;
        tmp[2] = 10;
        tmp[3] = 4;
        
        for (int i = 4; i < tmp.length; i++) {
            tmp[i] = data[i - 4];
        }
        
        byte[] send_color = CmdManager.getSetBoxColorCmd(tmp);
        SPPService.getInstance().write(send_color);
    }
    
    /**
     * Draws the view at full size into an ARGB_8888 bitmap, then scales it to a fifth of each
     * side, so a 1080 by 1080 grid gives a 216 by 216 thumbnail.
     */
    public Bitmap convertViewToBitmap(View view)
    { 
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888); 
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return FileUtils.scaleBitmap(bitmap, view.getWidth()/5, view.getHeight()/5);
    } 
}
