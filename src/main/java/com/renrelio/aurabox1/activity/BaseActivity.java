package com.renrelio.aurabox1.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;

/**
 * Base of the app's screens. A screen that sets isLastActivity quits the app when back is pressed
 * twice within 2000 ms; the first press only shows a hint. Other screens keep the default back.
 */
public class BaseActivity extends Activity {

    protected boolean isLastActivity = false;

    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isLastActivity && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.back_quit_app), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                AuroBoxApplication.getInstance().quitApplication();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
