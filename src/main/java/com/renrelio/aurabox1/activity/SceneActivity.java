package com.renrelio.aurabox1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.util.DLog;

/**
 * Lists the scenes; tapping one returns RESULT_OK with its index in the int extra "scene" and
 * closes. AlarmActivity opens it for the sleep scene (request 1) and the alarm scene (request 2).
 */
public class SceneActivity extends BaseActivity {
    public static final String TAG = "octopus.SceneActivity";

    ListView listScene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        listScene = (ListView) findViewById(R.id.listScene);
        listScene.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.scenes)));
        listScene.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DLog.i(TAG, "选择场景 : " + position);
                Intent data = new Intent();
                data.putExtra("scene", position);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
