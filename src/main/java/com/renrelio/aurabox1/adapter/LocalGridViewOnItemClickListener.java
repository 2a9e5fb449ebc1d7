/*
 * Opens the editor for a tapped grid cell and then finishes the current screen. A design cell puts
 * its data bytes in the application's transfer map under "color_byte" and starts the design
 * screen. An animation cell puts its whole data object there under "AnimationData" and starts the
 * animation screen.
 */
package com.renrelio.aurabox1.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.activity.AnimationActivity;
import com.renrelio.aurabox1.activity.DesignActivity;
import com.renrelio.aurabox1.sqlite.AnimationData;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;

public class LocalGridViewOnItemClickListener implements AdapterView.OnItemClickListener {

	public static final String TAG = "octopus.BSListViewOnItemClickListener";
	private LocalGridViewAdapter adapter;
	private Activity activity;

	public LocalGridViewOnItemClickListener(LocalGridViewAdapter adapter, Activity activity) {
		this.adapter = adapter;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The split uses a fresh database count of local designs, not the adapter's cursor count.
		// The two must agree, or the cast below will not match the item type that the adapter
		// returns.
		if (position < DesignDao.queryGarrelyTypeCount(DesiginData.GARRELY_TYPE.LOCAL)) {
			DesiginData design = (DesiginData) adapter.getItem(position);
			Intent intent = new Intent(AuroBoxApplication.getInstance(), DesignActivity.class);
			// The value is stored before startActivity so that the new screen can read it from the
			// transfer map.
			AuroBoxApplication.getInstance().putTransferMapElement("color_byte", design.getData());
			activity.startActivity(intent);
			activity.finish();
		} else {
			AnimationData animData = (AnimationData) adapter.getItem(position);
			Intent intent = new Intent(AuroBoxApplication.getInstance(), AnimationActivity.class);
			AuroBoxApplication.getInstance().putTransferMapElement("AnimationData", animData);
			activity.startActivity(intent);
			activity.finish();
		}

	}

}
