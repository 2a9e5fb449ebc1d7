/*
 * Feeds a grid of saved designs from a database cursor, each cell showing the design's name and a
 * bitmap looked up by its time stamp. Bitmaps go through a static LruCache shared by all
 * instances, so scrolling back to a design reuses the decoded image. The cursor is read on every
 * call and this class never closes it.
 */
package com.renrelio.aurabox1.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.util.DisPlayUtils;
import com.renrelio.aurabox1.util.FileUtils;

public class ImageFixedGridViewAdapter extends BaseAdapter {
    public static final String TAG = "octopus.GridViewAdapter";
    /**
     * This static cache is separate from AnimationGridViewAdapter's, even though both are keyed by
     * timestamp, and every instance of this adapter shares it. It holds at most an eighth of the
     * heap, dropping the least recently used bitmaps first.
     */
    private static LruCache<Long, Bitmap> bitMapCache = new LruCache<Long, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            // Entries are sized in bytes so they count in the same unit as the limit. With a 256
            // MB max heap, the cap is 32 MB of bitmap data.
            return value.getByteCount();
        }
    };
    private LayoutInflater inflater = null;
    private Cursor cursor;

    public ImageFixedGridViewAdapter(Cursor cursor) {
        this.cursor = cursor;
        inflater = LayoutInflater.from(AuroBoxApplication.getInstance());
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Builds a fresh DesiginData from the cursor on every call, so getView and the click
        // listeners each get their own object.
        return new DesiginData(cursor, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup group) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ImageFixedGridViewAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.item_local_grid_view, group,
                    false);
            // Cell height is 1.2 times a third of the screen width. With a 1080 px screen that is
            // 360 * 1.2 = 432 px, set only when a cell is first inflated.
            int width = DisPlayUtils.getMetricsWidth() / 3;
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, (int) (width * 1.2));
            convertView.setLayoutParams(lp);
            holder.item_local_grid_iv = (ImageView) convertView.findViewById(R.id.item_local_grid_iv);
            holder.item_local_grid_tv = (TextView) convertView.findViewById(R.id.item_local_grid_tv);
            convertView.setTag(holder);
        } else {
            holder = (ImageFixedGridViewAdapter.ViewHolder) convertView.getTag();
        }
        DesiginData data = (DesiginData) getItem(i);
        String name = data.getName();
        long time_stamp = data.getTime_stamp();
        // Unlike the animation grid, a time stamp of 0 is looked up and loaded like any other.
        Bitmap bitmap = bitMapCache.get(time_stamp);
        if (bitmap == null) {
            bitmap = FileUtils.getLoacalBitmap(time_stamp);
            // The null check is needed because LruCache.put rejects null values. A missing file
            // leaves the cell without an image and is tried again on the next bind.
            if (bitmap != null) {
                bitMapCache.put(time_stamp, bitmap);
            }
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
