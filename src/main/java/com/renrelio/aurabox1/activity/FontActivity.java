/*
 * Lets the user paint a 10 by 10 cell grid in a chosen palette color, and renders text one
 * character at a time into a 10 by 10 bitmap that is either shown on the grid or packed and
 * written to the Bluetooth SPP service. doClick keeps two values in step: the on-screen ARGB color
 * and the device color code current_color. Touch painting and bitmap2bytes both use them.
 * modelClick starts a run by posting a Msg_send_delay message whose arg1 picks preview or send.
 * handleMessage handles one character and reposts itself every second. Cell state lives in images
 * and color_byte, which initView seeds from a packed array in the application's transfer map.
 */
package com.renrelio.aurabox1.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.RadioButton;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.SppProc;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.util.ColorUtils;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.FileUtils;
import com.renrelio.aurabox1.util.StringUtils;

public class FontActivity extends BaseActivity implements Handler.Callback {

	/**
	 * Message code for the character-stepping loop, also reused as the arg1 value meaning preview
	 * on the grid; Msg_send_box in arg1 means send to the device.
	 */
	private final int Msg_send_delay = 11;
	private final int Msg_send_box = 12;
	/**
	 * Cells per row; the grid is 10 by 10, matching the 100-entry images and color_byte arrays.
	 */
	private final int boxItemCount = 10;
	private final int pointColor = 0xff7777ff;
	private final int gridViewBgColor = 0xff555555;
	private final int gridViewLineSize = 18;
	ImageView imageList;
	Menu menu;
	GridView gv;
	ImageView img;
	private ImageView imageView1;
	private Button bt_set;
	private PopupWindow pop;
	private EditText et_content;
	String fontText;
	private boolean isRepreat;
	int screenWidth;
	private Handler handler = new Handler(this);

	public static final String TAG = "octopus.DesignActivity";
	int color = 0xff87b828;
	/**
	 * One view per cell in row-major order (index = row * 10 + column), created in initView and
	 * handed out by ImageAdapter.
	 */
	ImageView[] images = new ImageView[100];

	private final DesiginData design_data = new DesiginData();
	/**
	 * One device color code per cell, indexed like images; only the low four bits survive packing.
	 */
	private byte[] color_byte;
	/**
	 * Device code of the selected palette entry; starts as COLOR2, matching the initial value of
	 * color.
	 */
	private byte current_color;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_font);
		isLastActivity = true;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		img = (ImageView) findViewById(R.id.imageView1);

		initView();
		setListen();
		current_color = SppProc.BOX_COLOR.COLOR2.getByte();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(Msg_send_delay);
		menu.close();
		this.finish();
	}

	private void setListen() {
		imageList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.showMenu();
			}
		});

		// Every touch event, down or move, is tested against every cell, so dragging paints each
		// cell the pointer crosses.
		gv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getRawX();
				float y = event.getRawY();
				for (int i = 0; i < images.length; i++) {
					int location[] = new int[2];
					images[i].getLocationInWindow(location);
					Rect frame = new Rect();
					images[i].getLocalVisibleRect(frame);

					// Integer division happens before the float conversion: a 1080 px screen gives
					// (1080 - 32) / 10 = 104, the same size ImageAdapter gives each cell.
					float cellSize = (screenWidth - 32) / boxItemCount;

					if (x > location[0] && x < location[0] + cellSize
							&& y > location[1] && y < location[1] + cellSize) {
						images[i].setBackgroundColor(color);
						color_byte[i] = current_color;
					}
				}

				// The event is left unconsumed.
				return false;
			}
		});

	}

	private void initView() {

		et_content = (EditText) findViewById(R.id.editText1);
		for (int i = 0; i < 100; i++) {
			images[i] = new ImageView(this);
		}

		// The packed design is read from the application's transfer map and then removed from it.
		byte[] tmp = (byte[]) AuroBoxApplication.getInstance()
				.getTransferMapElement("color_byte");
		AuroBoxApplication.getInstance().removeTransferMapElement("color_byte");

		color_byte = new byte[100];

		if (tmp != null)
			DLog.i(TAG, "tmp : " + tmp.length);
		// Only a 50-byte array is unpacked, two cells per byte with the low nibble first, e.g.
		// 0x3A gives cell 2i = 0x0A and cell 2i+1 = 0x03; otherwise every cell starts at code 0.
		if (tmp != null && tmp.length == 50) {

			for (int i = 0; i < 50; i++) {
				color_byte[i * 2] 		= (byte) (tmp[i] & 0x0f);
				color_byte[i * 2 + 1] 	= (byte) ((tmp[i] & 0xf0) >> 4);
			}
			DLog.i(TAG, "===================================================");
			DLog.i(TAG, StringUtils.getHex(color_byte));
			DLog.i(TAG, "===================================================");
		}

		gv = (GridView) findViewById(R.id.gridView1);
		// The adapter is set only after color_byte is filled, because getView reads it.
		gv.setAdapter(new ImageAdapter());

		imageList = (ImageView) findViewById(R.id.image_list);
		menu = new Menu(this);
	}

	/**
	 * Palette handler that sets both the screen color and the device code; an unmatched id leaves
	 * the selection as it was.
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
		}

	}

	/**
	 * model apply button
	 * 
	 * @param v
	 */

	public void modelClick(View v) {

		switch (v.getId()) {
		// Blacks every cell, clears the codes, cancels any pending step and empties the text.
		case R.id.reset:
			for (int i = 0; i < images.length; i++) {
				images[i].setBackgroundColor(0xFF000000);
				color_byte = new byte[100];
			}
			handler.removeMessages(Msg_send_delay);
			et_content.setText("");
			break;
		case R.id.save:
			// Preview run. The index is reset and pending steps are removed so the new run starts
			// at the first character and does not interleave with an old one. Empty text falls
			// back to "中".
			fontIncrement = 0;
			handler.removeMessages(Msg_send_delay);
			Message msg = new Message();
			msg.obj = (et_content.getText().toString().equals("") ? "中" : et_content
					.getText().toString());
			msg.what = Msg_send_delay;
			msg.arg1 = Msg_send_delay;
			handler.sendMessage(msg);

			break;
		case R.id.play:
			// Same as save, but arg1 is Msg_send_box, so each character is packed and sent instead
			// of shown.
			fontIncrement = 0;
			handler.removeMessages(Msg_send_delay);
			Message msg2 = new Message();
			msg2.obj = (et_content.getText().toString().equals("") ? "中" : et_content
					.getText().toString());
			msg2.what = Msg_send_delay;
			msg2.arg1 = Msg_send_box;
			handler.sendMessage(msg2);
			break;
		case R.id.gallery:

			// Toggles repeat mode; the button's text color shows the state.
			if (isRepreat) {
				isRepreat = false;
				((RadioButton) findViewById(R.id.gallery))
						.setTextColor(0xaaaaaaaa);
			} else {
				isRepreat = true;
				((RadioButton) findViewById(R.id.gallery))
						.setTextColor(0xff00ff00);
			}

			break;
		}
	}

	/**
	 * Builds a 54-byte (0x36) payload of four fixed header bytes followed by the 50 packed cell
	 * bytes, so tmp needs at least 50 entries. The payload is wrapped by CmdManager and written to
	 * the SPP service.
	 */
	private void sendData(byte[] tmp) {
		byte[] cmdTmp = new byte[0x36];
		cmdTmp[0] = 0x00;
		cmdTmp[1] = 0x0a;
		cmdTmp[2] = 0x0a;
		cmdTmp[3] = 0x04;
		for (int i = 4; i < cmdTmp.length; i++) {
			cmdTmp[i] = tmp[i - 4];
		}

		byte[] b = CmdManager.getSetBoxColorCmd(cmdTmp);
		SPPService.getInstance().write(b);

	}

	/**
	 * Draws the view into an ARGB bitmap at its laid-out size, then scales it to a fifth, e.g. 500
	 * by 500 becomes 100 by 100.
	 */
	public Bitmap convertViewToBitmap(View view) {
		DLog.i(TAG, "view : width : " + view.getWidth() + " , height : "
				+ view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return FileUtils.scaleBitmap(bitmap, view.getWidth() / 5,
				view.getHeight() / 5);
	}

	/**
	 * Index into fontText of the next character; reset by save and play and advanced by
	 * handleMessage.
	 */
	int fontIncrement = 0;
	byte[] data = new byte[50];

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == Msg_send_delay) {

			fontText = (String) msg.obj;

			// convert char to bmp
			Bitmap bitmap = textAsBmp(String.valueOf(fontText.charAt(fontIncrement)));

			// Pixel (column j, row i) goes to cell i * 10 + j.
			if (msg.arg1 == Msg_send_delay) {
				int index = 0;
				for (int i = 0; i < 10; i++) {
					for (int j = 0; j < 10; j++) {
						images[index++].setBackgroundColor(bitmap.getPixel(j, i));
					}
				}
				
			} else {
				data = bitmap2bytes(bitmap);
				sendData(data);
			}

			// next bitmap
			fontIncrement++;
			// After the last character the index wraps to 0. Without repeat the run stops here;
			// otherwise it starts over. For "AB": A at 0 s, B at 1 s, then either stop or A again
			// at 2 s.
			if (fontIncrement == fontText.length()) {
				fontIncrement = 0;
				if (!isRepreat) {
					return false;
				}
			}

			// schedule the next character
			Message msg2 = new Message();
			// The text and mode are carried forward, so the loop continues until the end of the
			// text or until modelClick removes the pending message.
			msg2.what = Msg_send_delay;
			msg2.obj = fontText;
			msg2.arg1 = msg.arg1;
			handler.sendMessageDelayed(msg2, 1000);

		}

		return false;
	}

	/**
	 * Maps each pixel to a device code, then packs cell pairs with the even cell in the low
	 * nibble, the inverse of initView's unpacking. For example, codes 0x02 and 0x07 become 0x72.
	 */
	private byte[] bitmap2bytes(Bitmap bitmap) {
		byte[] turnResult = new byte[50];
		// width == height == 10
		
		byte[] tmp = new byte[100];
		int index = 0;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				// Only exactly opaque black counts as off; any other pixel, including dim
				// antialiased edges, takes the selected color.
				if (bitmap.getPixel(j, i) == 0xFF000000) {
					tmp[index++] = SppProc.BOX_COLOR.COLOR8.getByte();
				} else {
					tmp[index++] = current_color;
				}
			}
		}
		// pack two 4-bit colors into each byte
		for (int i = 0; i < 50; i++) {
			turnResult[i] = (byte) (((tmp[2 * i + 1] & 0x0f) << 4) + (tmp[2 * i] & 0x0f));
		}

		return turnResult;
	}

	/**
	 * Draws one string in the selected color on black into a 10 by 10 bitmap, centered at x = 5
	 * with its baseline at y = 9. The typeface is loaded from assets on every call.
	 */
	public Bitmap textAsBmp(String text) {
		int width = 10;
		int height = 10;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xff000000);

		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(10f);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/fzxh_jian.ttf");
		paint.setTypeface(typeFace);
		canvas.drawText(text, width / 2, height - 1, paint);
		return bitmap;
	}

	/**
	 * Returns the fixed cell views rather than recycling convertView, sizing each square and
	 * setting its background from color_byte through ColorUtils.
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
			images[position].setLayoutParams(new AbsListView.LayoutParams(
					(screenWidth - 32) / boxItemCount,(screenWidth - 32) / boxItemCount));

			int colorRes = ColorUtils.getColorByData(color_byte[position]);
			images[position].setBackgroundResource(colorRes);
			return images[position];
		}

	}

}
