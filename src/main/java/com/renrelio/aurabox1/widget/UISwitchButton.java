package com.renrelio.aurabox1.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The app's on/off switch; setChecked, isChecked and setOnCheckedChangeListener come from Switch.
 */
public class UISwitchButton extends Switch {

    public UISwitchButton(Context context) {
        super(context);
    }

    public UISwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
