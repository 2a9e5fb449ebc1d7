/*
 * Renders a byte array as a grid of colored cells, one cell per byte. Each cell's background
 * resource comes from ColorUtils for that byte's value.
 */
package com.renrelio.aurabox1.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.util.ColorUtils;

public class GridViewAdapter extends BaseAdapter {
    public static final String TAG = "octopus.GridViewAdapter";
    private byte[] data_100;
    /**
     * Width of the whole grid in pixels. Each cell is a tenth of it high, so a width of 500 gives
     * 50 px rows.
     */
    private int singleGridWidth;

    public GridViewAdapter(byte[] data_100, int singleGridWidth) {
        this.data_100 = data_100;
        this.singleGridWidth = singleGridWidth;
    }

    @Override
    public int getCount() {
        return data_100.length;
    }

    @Override
    public Object getItem(int i) {
        return data_100[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup group) {
       // A new TextView is built on every call and convertView is not reused, so each cell's
       // height and color are set from scratch.
       TextView item = new TextView(AuroBoxApplication.getInstance());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, singleGridWidth / 10);// 高度
        item.setLayoutParams(lp);
        item.setBackgroundResource(ColorUtils.getColorByData(data_100[i]));
        return item;
    }
}
