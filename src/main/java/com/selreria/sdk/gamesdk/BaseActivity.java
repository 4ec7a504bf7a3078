/*
 * Base activity for the SDK's screens: each instance registers with ActivityCollector when
 * created, unregisters when destroyed, and runs fullscreen with the status bar hidden.
 */
package com.selreria.sdk.gamesdk;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        //系统常规方法隐藏顶部状态条
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate, so a destroyed instance no longer stays in the
        // collector.
        ActivityCollector.removeActivity(this);
    }
}
