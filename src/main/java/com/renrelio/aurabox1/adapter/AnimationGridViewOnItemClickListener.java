/*
 * Opens the tapped animation in AnimationActivity and closes the activity that showed the grid.
 */
package com.renrelio.aurabox1.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.activity.AnimationActivity;
import com.renrelio.aurabox1.sqlite.AnimationData;

public class AnimationGridViewOnItemClickListener implements  AdapterView.OnItemClickListener{
    public static final String TAG = "octopus.BSListViewOnItemClickListener";
    private AnimationGridViewAdapter adapter;
    private Activity activity;
    public AnimationGridViewOnItemClickListener(AnimationGridViewAdapter adapter,
                                                Activity activity
                                            ) {
        this.adapter = adapter;
        this.activity = activity;
    }
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        // The adapter reads this row from its cursor now, so the cursor must still be open when
        // the tap arrives.
        AnimationData data= (AnimationData) adapter.getItem(position);
        Intent intent = new Intent(AuroBoxApplication.
                getInstance(), AnimationActivity.class);
        // The item is handed over through the application object's transfer map under the key
        // "AnimationData", not as an Intent extra. It is put there before startActivity is called.
        AuroBoxApplication.getInstance().putTransferMapElement("AnimationData",data);
        activity.startActivity(intent);
        // Finishing after the launch removes the grid's activity, so back from AnimationActivity
        // does not return to it.
        activity.finish();
    }
}
