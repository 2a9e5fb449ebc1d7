/*
 * Shows saved designs and animations together in one grid, with designs first and animations after
 * them. Positions below the design cursor's count read from that cursor, and later positions are
 * offset into the animation cursor. getItemViewType uses the same split, so a recycled cell always
 * comes from the matching layout. Each cell's preview bitmap is looked up by time stamp in a
 * shared memory cache and is read from a file on a miss. The constructor queries the animation
 * cursor, and close() releases both cursors.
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
import com.renrelio.aurabox1.sqlite.AnimationDao;
import com.renrelio.aurabox1.sqlite.AnimationData;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.util.DisPlayUtils;
import com.renrelio.aurabox1.util.FileUtils;

import java.util.Map;

public class LocalGridViewAdapter extends BaseAdapter {

    public static final String TAG = "octopus.GridViewAdapter";
    private LayoutInflater inflater;
    private Cursor cursor ;
    private Cursor animCursor;
    /**
     * Static, so every adapter instance shares it. It is keyed by time stamp and holds at most an
     * eighth of the heap, dropping the least recently used bitmaps first. A null bitmap is not
     * stored, so it is loaded again on the next bind.
     */
    private static LruCache<Long, Bitmap> bitMapCache = new LruCache<Long, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * The caller hands over the design cursor, and close() later closes it together with the
     * animation cursor that is queried here.
     */
    public LocalGridViewAdapter(Cursor cursor ) {
        this.cursor = cursor;
        animCursor = AnimationDao.queryMyAnim();
        inflater = LayoutInflater.from(AuroBoxApplication.getInstance());
    }

    /**
     * Closes both cursors once the grid no longer shows this adapter.
     */
    public void close() {
        cursor.close();
        animCursor.close();
    }

    @Override
    public int getCount() {
        // For example, 4 designs and 3 animations give 7 cells, where positions 0 to 3 are designs
        // and 4 to 6 are animations.
        return cursor.getCount() + animCursor.getCount();
    }

    @Override
    public Object getItem(int index) {
        // A new data object is built from the cursor on each call. With 4 designs, index 5 reads
        // animation row 5 - 4 = 1.
        if (index < cursor.getCount()) {
            return new DesiginData(cursor, index);
        } else {
            return new AnimationData(animCursor, index - cursor.getCount());
        }
    }

    @Override
    public long getItemId(int index) {
        // The id is only the position, so it does not identify a database row.
        return index;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 uses the design layout and type 1 uses the animation layout. getView can
        // therefore reuse a convertView without checking which layout it holds.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < cursor.getCount() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            if (position < cursor.getCount()) {
                convertView = inflater.inflate(R.layout.item_local_grid_view, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.item_animation_grid_view, parent, false);
            }
            // The cell height is 1.2 times a third of the screen width. For a width of 1080 that
            // is 360 * 1.2 = 432 pixels.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) ((DisPlayUtils.getMetricsWidth() / 3) * 1.2)));
            holder.item_local_grid_iv = (ImageView) convertView.findViewById(R.id.item_local_grid_iv);
            holder.item_local_grid_tv = (TextView) convertView.findViewById(R.id.item_local_grid_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String name = null;
        // If every frame time stamp is zero, this value stays 0 and is then used for the cache
        // lookup and the file load like any other key.
        long timeStamp = 0;
        if (position >= cursor.getCount()) {
            AnimationData animData = (AnimationData) getItem(position);
            Map<Integer, Long> timeStampMap = animData.getMap();
            // use the first non-zero frame time stamp as the preview
            for (Map.Entry<Integer, Long> entry : timeStampMap.entrySet()) {
                if (entry.getValue() == 0) {
                    continue;
                }
                timeStamp = entry.getValue();
                break;
            }
            name = animData.getName();
        } else {
            DesiginData design = (DesiginData) getItem(position);
            name = design.getName();
            timeStamp = design.getTime_stamp();
        }

        Bitmap bitMap = bitMapCache.get(timeStamp);
        if (bitMap == null) {
            // On a cache miss the bitmap is read from a file, and only a non-null result is
            // cached.
            bitMap = FileUtils.getLoacalBitmap(timeStamp);
            if (bitMap != null) {
                bitMapCache.put(timeStamp, bitMap);
            }
        }

        // When the bitmap is null, the image is cleared, so a recycled cell does not keep the
        // previous cell's picture.
        holder.item_local_grid_iv.setImageBitmap(bitMap);
        holder.item_local_grid_tv.setText(name);
        return convertView;
    }

    /**
     * Holds the two child views, which are found once for each inflated cell so that rebinding
     * skips findViewById.
     */
    class ViewHolder {
        private ImageView item_local_grid_iv;
        private TextView item_local_grid_tv;
    }
}
