package com.selreria.sdk.gamesdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.IHotUpdateListener;

import java.io.File;

/**
 * The game's activity: shows the splash while the hot update runs, then the game's index.html in the
 * WebView, with the JavaScript interface that defaultAndroidJSSet names.
 */
public abstract class SelreriaGameCanvansActivity extends SelreriaSplashActivity {
    public WebView webView;
    public ImageView splashImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.web_view);
        splashImage = findViewById(R.id.splash_image);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        Class js = defaultAndroidJSSet();
        try {
            webView.addJavascriptInterface(js.getConstructor(Context.class).newInstance(this), js.getSimpleName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The class whose instance the page calls, made with this activity as its Context.
     */
    protected abstract Class defaultAndroidJSSet();

    public void setSplashImage(Drawable drawable) {
        splashImage.setImageDrawable(drawable);
    }

    /**
     * Runs the hot update, then opens the game page; params is appended to the page's query.
     */
    protected void loadGame(final String params) {
        HotupdateConst.getModel().loadSettings(this);
        HotupdateConst.GAME_ROOT_PATH = getFilesDir().getAbsolutePath() + "/game/";
        DownloadService.SAVE_PATH = getFilesDir().getAbsolutePath() + "/download/";
        new File(HotupdateConst.GAME_ROOT_PATH).mkdirs();
        new File(DownloadService.SAVE_PATH).mkdirs();
        HotupdateConst.getController().startHotupdate(this, new IHotUpdateListener() {
            @Override
            public void onUpdateComplete() {
                webView.loadUrl("file://" + HotupdateConst.GAME_ROOT_PATH + "index.html?vconsole="
                        + HotupdateConst.getModel().isOpenVConsole + params);
            }
        });
    }

    protected void appRestart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
