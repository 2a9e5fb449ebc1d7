/*
 * Handles a long press on a saved design by asking for confirmation in a dialog. Confirming
 * deletes that design's database row by id through DesignDao and then asks the owning
 * ImageFixedFragment to refresh. Cancelling only closes the dialog.
 */
package com.renrelio.aurabox1.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.fragment.gallery.ImageFixedFragment;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;

public class ImageFixedGridViewOnLongItemClickListener implements  AdapterView.OnItemLongClickListener{
    public static final String TAG = "octopus.BSListViewOnItemClickListener";
    private ImageFixedGridViewAdapter adapter;
    private Activity activity;
    private ImageFixedFragment fragment;
    public ImageFixedGridViewOnLongItemClickListener(ImageFixedGridViewAdapter adapter,
                                              Activity activity, ImageFixedFragment fragment) {
        this.adapter = adapter;
        this.activity = activity;
        this.fragment = fragment;
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                                   long id) {
        DLog.i(TAG, "长按事件 position : "+position+" , arg3 : "+id);
        // Read at press time and kept final so the dialog's listener deletes the pressed row,
        // however long the dialog stays open.
        final DesiginData data=(DesiginData) adapter.getItem(position);
        new AlertDialog.Builder(activity).
                setTitle(StringUtils.getString(R.string.delete_tittle))
                .setPositiveButton(StringUtils.getString(R.string.delete_yes_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // The delete runs before freshView, so the refresh happens after
                                // the row is gone from the database.
                                DesignDao.deleteDataById(data.get_id());
                                fragment.freshView();
                                d.dismiss();
                            }
                        }).
                setNegativeButton(StringUtils.getString(R.string.delete_no_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                            }
                        }).show();
        // Returning true marks the long press as handled, so no item click follows that would open
        // the design.
        return true;
    }

}
