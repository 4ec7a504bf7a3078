/*
 * Sets the shared game layout and looks up the splash views that the hot update reports its
 * progress into.
 */
package com.selreria.sdk.gamesdk;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the splash's message, progress text and progress bar while the hot update runs.
 */
public class SelreriaSplashActivity extends BaseActivity {
    public TextView msgTxt;
    public TextView progressTxt;
    public ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, both here and in the subclass,
        // which finds web_view and splash_image in this same layout after calling super.onCreate.
        setContentView(R.layout.activity_game);
        msgTxt = findViewById(R.id.msg_txt);
        progressTxt = findViewById(R.id.progress_txt);
        progressBar = findViewById(R.id.progress_bar);
    }

    public void setProgressValue(int progress, boolean animate) {
        // The two-argument ProgressBar.setProgress exists only from API 24.
        progressBar.setProgress(progress, animate);
    }
}
