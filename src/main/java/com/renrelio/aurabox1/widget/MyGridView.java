/*
 * GridView that swallows move gestures so the grid cannot be scrolled or dragged, while presses
 * and releases still pass through for item taps.
 */
package com.renrelio.aurabox1.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.GridView;

public class MyGridView extends GridView {
    public static final String TAG = "MyGridView";

    public MyGridView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the move as handled without passing it to children or to
        // onTouchEvent. This is what blocks scrolling.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true; // 禁止动
        }
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Only plain DOWN and UP reach GridView's handling. CANCEL and any other action return
    	// false here.
    	switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return super.onTouchEvent(ev);
		case MotionEvent.ACTION_UP:
			return super.onTouchEvent(ev);
		default:
			return false;
		}
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
    	// Applies the same DOWN/UP-only filter to generic motion input, such as mouse or trackpad
    	// events.
    	switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return super.onGenericMotionEvent(ev);
		case MotionEvent.ACTION_UP:
			return super.onGenericMotionEvent(ev);
		default:
			return false;
		}
    }
}
