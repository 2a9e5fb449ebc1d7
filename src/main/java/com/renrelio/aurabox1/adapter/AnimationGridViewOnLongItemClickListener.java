/*
 * Handles a long press on an animation cell by asking for confirmation in a dialog. Confirming
 * deletes that animation's database row by id and then asks the owning AnimationFragment to
 * refresh. Cancelling only closes the dialog.
 */
package com.renrelio.aurabox1.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.fragment.gallery.AnimationFragment;
import com.renrelio.aurabox1.sqlite.AnimationDao;
import com.renrelio.aurabox1.sqlite.AnimationData;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;

public class AnimationGridViewOnLongItemClickListener implements  AdapterView.OnItemLongClickListener{
    public static final String TAG = "octopus.BSListViewOnItemClickListener";
    private AnimationGridViewAdapter adapter;
    private Activity activity;
    private AnimationFragment fragment;
    public AnimationGridViewOnLongItemClickListener(AnimationGridViewAdapter adapter,
                                              Activity activity, AnimationFragment fragment) {
        this.adapter = adapter;
        this.activity = activity;
        this.fragment = fragment;
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                                   long id) {
        DLog.i(TAG, "长按事件 position : "+position+" , arg3 : "+id);
        // Read at press time and kept final so the dialog's listener can use it. It deletes the
        // row that was pressed, however long the dialog stays open.
        final AnimationData data=(AnimationData) adapter.getItem(position);
        new AlertDialog.Builder(activity).
                setTitle(StringUtils.getString(R.string.delete_tittle))
                .setPositiveButton(StringUtils.getString(R.string.delete_yes_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // The delete runs before freshView, so the refresh happens after
                                // the row is gone from the database.
                                AnimationDao.deleteDataById(data.getId());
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
        // Returning true marks the long press as handled, so the grid does not also deliver an
        // item click that would open the animation.
        return true;
    }
}
