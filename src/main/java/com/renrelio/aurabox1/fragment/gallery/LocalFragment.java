/*
 * Shows the local designs of one gallery type in a grid and manages the life of each adapter. The
 * type comes from setType before onCreateView. freshView queries DesignDao by that type, installs
 * a new adapter with tap and long-press listeners, and closes the adapter it replaced.
 * onDestroyView closes the adapter still in the grid, so each adapter created here is closed once
 * it leaves use.
 */
package com.renrelio.aurabox1.fragment.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.adapter.LocalGridViewAdapter;
import com.renrelio.aurabox1.adapter.LocalGridViewOnItemClickListener;
import com.renrelio.aurabox1.adapter.LocalGridViewOnLongItemClickListener;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;
import com.renrelio.aurabox1.util.DLog;

public class LocalFragment extends Fragment {

    public static final String TAG = "octopus.LocalFragment";
    private GridView gridView;
    /**
     * Read by every freshView call, so setType must run before the view is created and before any
     * later refresh that needs the new type.
     */
    private DesiginData.GARRELY_TYPE garrely_type;

    public void setType(DesiginData.GARRELY_TYPE type){
        this.garrely_type = type;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The cast holds because freshView is the only place an adapter is set, and it always sets a
     * LocalGridViewAdapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((LocalGridViewAdapter) gridView.getAdapter()).close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_local,container,false);
        gridView = (GridView) view.findViewById(R.id.locat_grid_view);
        DLog.i(TAG, "初始化界面");

        freshView();
        return view;
    }

    /**
     * Called first from onCreateView, then possibly again through the long-press listener, which
     * holds this fragment.
     */
    public void freshView(){
        DLog.i(TAG, "gridView : " + gridView);
        //显示本地花型类别：
        Cursor cursor = DesignDao.queryByGarrelyType(garrely_type);
        LocalGridViewAdapter adapter = new LocalGridViewAdapter(cursor);
        // The old adapter is taken before the swap and closed only after the new one is installed,
        // so the grid never shows a closed adapter. On the first call from onCreateView it is null
        // and nothing is closed.
        ListAdapter old = gridView.getAdapter();
        gridView.setAdapter(adapter);
        if (old != null) {
            ((LocalGridViewAdapter) old).close();
        }
        LocalGridViewOnItemClickListener onItemClickListener = new LocalGridViewOnItemClickListener(adapter,getActivity());
        gridView.setOnItemClickListener(onItemClickListener);
        LocalGridViewOnLongItemClickListener onItemLongClickListener = new LocalGridViewOnLongItemClickListener(adapter,getActivity(),this);
        gridView.setOnItemLongClickListener(onItemLongClickListener);
    }
}
