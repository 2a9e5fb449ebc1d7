/*
 * Opens the tapped design in DesignActivity and closes the activity that showed the grid.
 */
package com.renrelio.aurabox1.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.activity.DesignActivity;
import com.renrelio.aurabox1.sqlite.DesiginData;

public class ImageFixedGridViewOnItemClickListener implements  AdapterView.OnItemClickListener{
    public static final String TAG = "octopus.BSListViewOnItemClickListener";
    private ImageFixedGridViewAdapter adapter;
    private Activity activity;
    public ImageFixedGridViewOnItemClickListener(ImageFixedGridViewAdapter adapter,
                                            Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        // Read from the adapter's cursor at tap time, so the cursor must still be open.
        DesiginData data= (DesiginData) adapter.getItem(position);
        Intent intent = new Intent(AuroBoxApplication.
                getInstance(), DesignActivity.class);
        // Only the design's byte data travels, not the whole DesiginData. It goes through the
        // application transfer map under "color_byte" and is put there before startActivity.
        AuroBoxApplication.getInstance().putTransferMapElement("color_byte", data.getData());
        activity.startActivity(intent);
        // Finishing removes the grid's activity, so back from DesignActivity does not return to
        // it.
        activity.finish();
    }
}
