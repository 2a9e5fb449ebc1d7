package com.renrelio.aurabox1.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose row slides left to show the button at its right end. The row's last child is
 * that button (discurrent_device), laid out past the row's right edge; sliding scrolls the row by
 * the button's width. Sliding back, or turnToNormal, hides it again.
 */
public class SwipeListView extends ListView {
    public static final String TAG = "octopus.SwipeListView";

    private final int touchSlop;
    private float downX;
    private float downY;
    private int startScrollX;
    /** row under the current touch */
    private View touchRow;
    /** row whose button is shown */
    private View shownRow;
    private boolean isSliding = false;
    private boolean isDelectShow = false;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * False from the start of a sideways swipe until the next touch.
     */
    public boolean canClick() {
        return !isSliding;
    }

    /**
     * True while a row shows its button.
     */
    public boolean getIsDelectShow() {
        return isDelectShow;
    }

    /**
     * Slides the shown row back.
     */
    public void turnToNormal() {
        if (shownRow != null) {
            shownRow.scrollTo(0, 0);
            shownRow = null;
        }
        isDelectShow = false;
    }

    private int getHiddenWidth(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) row;
            return group.getChildAt(group.getChildCount() - 1).getWidth();
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                isSliding = false;
                int position = pointToPosition((int) downX, (int) downY);
                touchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                if (shownRow != null && shownRow != touchRow) {
                    turnToNormal();
                }
                startScrollX = touchRow == null ? 0 : touchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return touchRow != null && dx > touchSlop && dx > dy;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!isSliding && isSwipe(ev)) {
                    isSliding = true;
                    // the list drops its press and scroll for this gesture
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (isSliding) {
                    int x = startScrollX + (int) (downX - ev.getX());
                    touchRow.scrollTo(Math.max(0, Math.min(x, getHiddenWidth(touchRow))), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isSliding) {
                    int hiddenWidth = getHiddenWidth(touchRow);
                    if (hiddenWidth > 0 && touchRow.getScrollX() > hiddenWidth / 2) {
                        touchRow.scrollTo(hiddenWidth, 0);
                        shownRow = touchRow;
                        isDelectShow = true;
                    } else {
                        shownRow = touchRow;
                        turnToNormal();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
