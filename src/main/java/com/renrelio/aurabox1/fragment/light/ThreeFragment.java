/*
 * Lets the user pick a light colour from a row of radio buttons and sends it to the device.
 * onCreateView looks up seven buttons and registers the fragment as their click listener. onClick
 * turns the chosen button into the matching one-byte colour code from SppProc.BOX_COLOR, wraps it
 * into a full command with CmdManager.getColorCmd, and writes it through the SPPService singleton.
 * Each click sends at once, and nothing is stored locally.
 */
package com.renrelio.aurabox1.fragment.light;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.SppProc;

public class ThreeFragment extends Fragment implements View.OnClickListener {
    RadioButton btColor1;
    RadioButton btColor2;
    RadioButton btColor3;
    RadioButton btColor4;
    RadioButton btColor5;
    RadioButton btColor6;
    RadioButton btColor7;
    RadioButton btColor8;
    RadioButton btColor9;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_three,null);

        btColor1 = (RadioButton) view.findViewById(R.id.color1);
        btColor2 = (RadioButton) view.findViewById(R.id.color2);
        btColor3 = (RadioButton) view.findViewById(R.id.color3);
        btColor4 = (RadioButton) view.findViewById(R.id.color4);
        btColor5 = (RadioButton) view.findViewById(R.id.color5);
        btColor6 = (RadioButton) view.findViewById(R.id.color6);
        btColor7 = (RadioButton) view.findViewById(R.id.color7);


        // The fragment listens for clicks rather than for RadioGroup changes, so a tap on a colour
        // that is already checked still resends its command.
        btColor1.setOnClickListener(this);
        btColor2.setOnClickListener(this);
        btColor3.setOnClickListener(this);
        btColor4.setOnClickListener(this);
        btColor5.setOnClickListener(this);
        btColor6.setOnClickListener(this);
        btColor7.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        byte[] cmd = null;
        // Each case only picks the one-byte colour code. The command framing and the write happen
        // once below the switch, so adding a colour needs only a new case and its button lookup.
        switch (view.getId()) {
            case R.id.color1:
                cmd = new byte[] {SppProc.BOX_COLOR.COLOR1.getByte()};
                break;

            case R.id.color2:
                cmd = new byte[]{SppProc.BOX_COLOR.COLOR2.getByte()};
                break;

            case R.id.color3:
                cmd = new byte[]{SppProc.BOX_COLOR.COLOR3.getByte()};
                break;

            case R.id.color4:
                cmd = new byte[]{SppProc.BOX_COLOR.COLOR4.getByte()};
                break;

            case R.id.color5:
                cmd = new byte[]{SppProc.BOX_COLOR.COLOR5.getByte()};
                break;

            case R.id.color6:
                cmd = new byte[]{SppProc.BOX_COLOR.COLOR6.getByte()};
                break;

            case R.id.color7:
                cmd = new byte[]{SppProc.BOX_COLOR.COLOR7.getByte()};
                break;
        }
        cmd = CmdManager.getColorCmd(cmd);
        SPPService.getInstance().write(cmd);
    }
}
