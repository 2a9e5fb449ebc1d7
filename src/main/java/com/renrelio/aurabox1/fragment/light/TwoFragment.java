/*
 * Switches the device's temperature display between Celsius and Fahrenheit and remembers the
 * choice. When the view is built, the saved mode is read into isC and checks the matching radio
 * button. Each later change writes the new mode both to the device and to SharedPerferenceUtils.
 * onResume resends the current mode so the device matches the app each time the fragment returns.
 */
package com.renrelio.aurabox1.fragment.light;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;

public class TwoFragment extends Fragment {
    public static final String TAG = "octopus.TwoFragment";

    private RadioGroup radio_group;
    private RadioButton tem_c;
    private RadioButton tem_f;

    /**
     * True means Celsius, matching tem_c. Both the change listener and onResume read it, so it
     * must always hold the last mode chosen or restored.
     */
    private boolean isC;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_two,null);
        radio_group = (RadioGroup) view.findViewById(R.id.radio_group);
        tem_c = (RadioButton) view.findViewById(R.id.tem_c);
        tem_f = (RadioButton) view.findViewById(R.id.tem_f);
        isC = SharedPerferenceUtils.getTempMode();
        if (isC) {
            tem_c.setChecked(true);
            tem_f.setChecked(false);
        } else {
            tem_c.setChecked(false);
            tem_f.setChecked(true);
        }

        // The listener is attached only after the initial setChecked calls, so restoring the saved
        // mode does not itself send a command or save it again.
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.tem_c:
                        isC = true;
                        SPPService.getInstance().write(CmdManager.getTemSwitcherCmd(isC));
                        SharedPerferenceUtils.saveTempMode(isC);
                        break;

                    case R.id.tem_f:
                        isC = false;
                        SPPService.getInstance().write(CmdManager.getTemSwitcherCmd(isC));
                        SharedPerferenceUtils.saveTempMode(isC);
                        break;
                }
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs after onCreateView on the first show, so the restored mode reaches the
        // device once without any user tap.
        SPPService.getInstance().write(CmdManager.getTemSwitcherCmd(isC));
    }
}
