/*
 * Shows a panel of buttons that each send one fixed device command over the Bluetooth serial link.
 * The fragment registers itself as the click listener for all six buttons, maps the clicked view's
 * id to a command built by CmdManager, and hands the bytes to the SPPService singleton to write.
 */
package com.renrelio.aurabox1.fragment.light;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;

public class EightFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = "octopus.EightFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eight,null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        view.findViewById(R.id.bt_0x90).setOnClickListener(this);
        view.findViewById(R.id.bt_0x91).setOnClickListener(this);
        view.findViewById(R.id.bt_0x92).setOnClickListener(this);
        view.findViewById(R.id.bt_0x93).setOnClickListener(this);
        view.findViewById(R.id.bt_0x94).setOnClickListener(this);
        view.findViewById(R.id.bt_0x95).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        DLog.i(TAG,"点击事件");
        // Starts as null so that an id with no case below writes nothing. Each handled case builds
        // its command and writes it inside its own branch.
        byte[] cmd = null;
        switch (v.getId()) {
            case R.id.bt_0x90:
                cmd = CmdManager.getDeviceVersionCmd();
                SPPService.getInstance().write(cmd);
                break;

            case R.id.bt_0x92:
                cmd = CmdManager.getIsUpdateCmd(false);
                SPPService.getInstance().write(cmd);
                break;

            case R.id.bt_0x93:
                // The true and false variants of the same update query are sent by two separate
                // buttons.
                cmd = CmdManager.getIsUpdateCmd(true);
                SPPService.getInstance().write(cmd);
                break;

            case R.id.bt_0x94:
                // The update-info payload is a new ten-byte array, which Java fills with zeros.
                cmd = CmdManager.getUpdateInfoCmd(new byte[10]);
                SPPService.getInstance().write(cmd);
                break;
        }
    }


}
