/*
 * Shows every animation record from AnimationDao in a grid. freshView queries all rows, wraps the
 * cursor in a new adapter and attaches tap and long-press listeners that share that adapter. The
 * long-press listener also receives this fragment, so it can reach freshView. gridView is set only
 * in onCreateView, so freshView works only once the view exists.
 */
package com.renrelio.aurabox1.fragment.gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.adapter.AnimationGridViewAdapter;
import com.renrelio.aurabox1.adapter.AnimationGridViewOnItemClickListener;
import com.renrelio.aurabox1.adapter.AnimationGridViewOnLongItemClickListener;
import com.renrelio.aurabox1.sqlite.AnimationDao;

public class AnimationFragment extends Fragment {

    private GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_animation,container,false);
        gridView = (GridView) view.findViewById(R.id.locat_grid_view);
        freshView();
        return view;
    }

    /**
     * Each call queries again and replaces the adapter and both listeners. The old ones are simply
     * dropped from the grid.
     */
    public void freshView(){
        Cursor cursor = AnimationDao.queryAll();
        AnimationGridViewAdapter adapter = new AnimationGridViewAdapter(cursor);
        gridView.setAdapter(adapter);
        AnimationGridViewOnItemClickListener onItemClickListener = new AnimationGridViewOnItemClickListener(adapter,getActivity());
        gridView.setOnItemClickListener(onItemClickListener);
        AnimationGridViewOnLongItemClickListener onItemLongClickListener = new AnimationGridViewOnLongItemClickListener(adapter,getActivity(),this);
        gridView.setOnItemLongClickListener(onItemLongClickListener);
    }

}
