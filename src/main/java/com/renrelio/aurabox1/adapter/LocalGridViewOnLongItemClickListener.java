/*
 * On a long press, shows a confirm dialog and, if the user confirms, deletes the pressed design or
 * animation by its id. It then calls the fragment's freshView so the grid reloads without the
 * deleted item.
 */
package com.renrelio.aurabox1.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.fragment.gallery.LocalFragment;
import com.renrelio.aurabox1.sqlite.AnimationDao;
import com.renrelio.aurabox1.sqlite.AnimationData;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;

public class LocalGridViewOnLongItemClickListener implements AdapterView.OnItemLongClickListener {
	public static final String TAG = "octopus.BSListViewOnItemClickListener";
	private Activity activity;
	private LocalGridViewAdapter adapter;
	private LocalFragment fragment;

	public LocalGridViewOnLongItemClickListener(LocalGridViewAdapter adapter, Activity activity ,LocalFragment fragment) {
		this.adapter = adapter;
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
	int position, long id) {
		DLog.i(TAG, "长按事件 position : " + position + " , arg3 : " + id);
		// The design/animation split is the same as in the click listener: a fresh count of local
		// designs, which must match the adapter's design cursor count.
		if(position <DesignDao.queryGarrelyTypeCount(DesiginData.GARRELY_TYPE.LOCAL)){
			// The item is read when the press happens and is held as final, so the confirm button
			// deletes that row however long the dialog stays open.
			final DesiginData data = (DesiginData)adapter.getItem(position);
			new AlertDialog.Builder(activity)
					.setTitle(StringUtils.getString(R.string.delete_tittle))
					.setPositiveButton(StringUtils.getString(R.string.delete_yes_button) , new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row is deleted first, and only then is the view refreshed, so
							// the reloaded grid no longer contains it.
							DesignDao.deleteDataById(data.get_id());
			    			fragment.freshView();
							dialog.dismiss();
						}
					}) 
					.setNegativeButton(StringUtils.getString(R.string.delete_no_button) , new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling only closes the dialog, and nothing is deleted.
							dialog.dismiss();
						}
					}).show();
		}else{
			final AnimationData animData = (AnimationData)adapter.getItem(position);
			new AlertDialog.Builder(activity)
			.setTitle(StringUtils.getString(R.string.delete_tittle))
			.setPositiveButton(StringUtils.getString(R.string.delete_yes_button) , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AnimationDao.deleteDataById(animData.getId());
					fragment.freshView();
					dialog.dismiss();
				}
			}) 
			.setNegativeButton(StringUtils.getString(R.string.delete_no_button) , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
		// Returning true consumes the long press, so the list does not also deliver a normal item
		// click.
		return true;
	}

}
