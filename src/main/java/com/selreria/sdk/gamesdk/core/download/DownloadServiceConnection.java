/*
 * Connects a SelreriaSplashActivity to a bound DownloadService and turns its download events into
 * updates on the splash screen. On connection it gets the service through the local Binder and
 * registers a listener. Progress, completion and load errors are posted with runOnUiThread,
 * because the service raises them on OkHttp's worker thread. A finished file goes to the
 * HotupdateController to unzip, and errors are shown through the controller's error alert.
 */
package com.selreria.sdk.gamesdk.core.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.selreria.sdk.gamesdk.SelreriaSplashActivity;
import com.selreria.sdk.gamesdk.R;
import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.utils.ZipFileUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateController;

import java.io.File;
import java.io.IOException;

public class DownloadServiceConnection implements ServiceConnection {
    protected SelreriaSplashActivity activity;
    public DownloadServiceConnection(SelreriaSplashActivity activity){
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for the in-process Binder that DownloadService.onBind returns.
        DownloadService.Binder binder = (DownloadService.Binder) service;
        // 之所以能够获取DownloadService对象，是因为之前在onBind()方法中返回了实例
        DownloadService downloadService = binder.getService();

        // 注册回调接口来接收下载状态的变化
        downloadService.setListner(new IDownloadCallBackListener() {
            @Override
            public void onStart(int resId, String type, String url) {
            }

            @Override
            public void onProgress(int resId,String type,final float current,final float max) {
                // Percentage as a float, rounded up for the bar: 1 of 3 bytes gives 33.33 and
                // shows 34.
                final float v = current/max*100;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setProgressValue((int)Math.ceil(v),true);
                        //Mb sizeToMb: 数值保留2位小数
                        String sizeToMbUnit ="Mb";
                        // Bytes are shown as megabytes with two decimals, e.g. 5,242,880 becomes
                        // "5.00".
                        String currentSize = String.format("%.2f", current/1024/1024);
                        String maxSize = String.format("%.2f", max/1024/1024);
                        activity.progressTxt.setText(currentSize + sizeToMbUnit + " / " + maxSize + sizeToMbUnit);
                    }
                });

            }

            @Override
            public void onComplete(final int resId, final String type, final File file) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.msgTxt.setText(activity.getResources().getString(R.string.download_complete));
                        // The bar is set to 100 and the size text cleared, since the last progress
                        // event may fall below full.
                        activity.setProgressValue(100,true);
                        activity.progressTxt.setText("");

                        // The controller is fetched from Factory by HotupdateConst.ID and must be
                        // a HotupdateController for this cast; it unzips the file with the same
                        // resId and type the download used.
                        HotupdateController hotupdateController = (HotupdateController) Factory.getInstance().C(HotupdateConst.ID);
                        Log.w("开始下载","文件大小" + ZipFileUtil.getZipFileSize(file));
                        hotupdateController.startUnzip(file,resId,type);
                    }
                });

            }

            @Override
            public void onLoadError(final int resId, final String type, final String url, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The detail line joins id and message, e.g. "[id]42 HTTP 404".
                        HotupdateConst.getController().showErrAlert(activity, activity.getResources().getString(R.string.download_error), "[id]" + resId + " " + msg);
                    }
                });

            }

            @Override
            public void onFailure(IOException e) {
                HotupdateController hotupdateController = (HotupdateController) Factory.getInstance().C(HotupdateConst.ID);
                hotupdateController.showErrAlert(activity, activity.getResources().getString(R.string.download_exception), e.toString());
            }

        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
