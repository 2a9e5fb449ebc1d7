/*
 * Feeds a grid of saved animations from a database cursor, one cell per row, showing the
 * animation's name and a preview bitmap. getView builds an AnimationData for the cell's position,
 * picks a preview timestamp from its frame map, and loads that bitmap from file through a static
 * cache that every instance shares. The cursor is read on each call and this class never closes
 * it, so it must stay open while the grid is shown.
 */
package com.renrelio.aurabox1.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.sqlite.AnimationData;
import com.renrelio.aurabox1.util.DisPlayUtils;
import com.renrelio.aurabox1.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class AnimationGridViewAdapter extends BaseAdapter {
    public static final String TAG = "octopus.GridViewAdapter";
    /**
     * Static, so every adapter instance shares it. Keys are frame timestamps, and this class only
     * ever adds entries, never removes them.
     */
    private static Map<Long, Bitmap> bitMapCache = new HashMap<>();
    private LayoutInflater inflater = null;
    private Cursor cursor;

    public AnimationGridViewAdapter(Cursor cursor) {
        this.cursor = cursor;
        inflater = LayoutInflater.from(AuroBoxApplication.getInstance());
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Builds a fresh AnimationData from the cursor on every call, so getView and each click
        // listener get their own object for the same row.
        return new AnimationData(cursor, position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it shifts when rows before it are deleted.
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup group) {
        ViewHolder holder;
        // Inflation, sizing and view lookups happen only for a new cell. A recycled convertView
        // brings its ViewHolder in its tag and keeps the layout params set here.
        if (convertView == null) {
            holder = new AnimationGridViewAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.item_animation_grid_view, group,
                    false);
            // Cell height is 1.2 times a third of the screen width. On a 1080 px wide screen, 1080
            // / 3 = 360 and 360 * 1.2 = 432 px.
            int width = DisPlayUtils.getMetricsWidth() / 3;
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, (int) (width * 1.2));
            convertView.setLayoutParams(lp);
            holder.item_local_grid_iv = (ImageView) convertView.findViewById(R.id.item_local_grid_iv);
            holder.item_local_grid_tv = (TextView) convertView.findViewById(R.id.item_local_grid_tv);
            convertView.setTag(holder);
        } else {
            holder = (AnimationGridViewAdapter.ViewHolder) convertView.getTag();
        }
        AnimationData data = (AnimationData) getItem(i);
        String name = data.getName();

        // use the first non-zero frame timestamp as the preview image
        // If the map is empty or every timestamp is 0, this stays 0. "First" follows the iteration
        // order of getMap().
        long timestamp = 0;
        for (Map.Entry<Integer, Long> entry : data.getMap().entrySet()) {
            timestamp = entry.getValue();
            if (timestamp != 0) {
                break;
            }
        }
        Bitmap bitmap = bitMapCache.get(timestamp);
        // A file read happens only on a miss with a positive timestamp, and the result is stored
        // under that timestamp so later cells can skip the read. A timestamp of 0 never loads, so
        // such cells get whatever sits under 0, which this method never puts there.
        if (bitmap == null && timestamp > 0) {
            bitmap = FileUtils.getLoacalBitmap(timestamp);
            bitMapCache.put(timestamp, bitmap);
        }
        holder.item_local_grid_iv.setImageBitmap(bitmap);
        holder.item_local_grid_tv.setText(name);
        return convertView;
    }

    class ViewHolder {
        ImageView item_local_grid_iv;
        TextView item_local_grid_tv;
    }
}
