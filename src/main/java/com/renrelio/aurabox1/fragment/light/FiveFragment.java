package com.renrelio.aurabox1.fragment.light;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrelio.aurabox1.R;

/**
 * Forest mode (mode 4) page. It only shows the mode's name; LightActivity sends the mode when
 * the page is selected.
 */
public class FiveFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_five,null);
    }
}
