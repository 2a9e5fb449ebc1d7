/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which is not served
 * here. Only what the app's Menu uses: a left menu laid over the activity's content that
 * showMenu shows and closeMenu hides, with no sliding animation or drag. The part of the screen
 * the menu leaves free (the behind offset) closes the menu when tapped.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** attachToActivity mode: the menu is laid over the activity's content view. */
    public static final int SLIDING_CONTENT = 1;

    private View menu;

    public SlidingMenu(Activity activity) {
        super(activity);
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        // taps on the menu's own empty space stay in the menu
        menu.setClickable(true);
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Width in pixels of the screen part left uncovered at the right while the menu shows. */
    public void setBehindOffset(int offset) {
        LayoutParams lp = (LayoutParams) menu.getLayoutParams();
        lp.rightMargin = offset;
        menu.setLayoutParams(lp);
    }

    public void showMenu() {
        bringToFront();
        setVisibility(VISIBLE);
    }

    public void closeMenu() {
        setVisibility(GONE);
    }
}
