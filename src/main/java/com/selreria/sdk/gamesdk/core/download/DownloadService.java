/*
 * Downloads one zip package per start command in the background and reports its progress to a
 * registered listener. A caller starts the service with downloadUrl, resId and type extras, and
 * binds to it to register an IDownloadCallBackListener through the Binder. onStartCommand stores
 * the extras in fields and queues an OkHttp request. The response is checked for HTTP status,
 * announced length and free disk space, then written to SAVE_PATH as "<resId>.zip". The listener
 * is set from the binding side and read on OkHttp's callback thread, and each event is skipped
 * while it is still null.
 */
package com.selreria.sdk.gamesdk.core.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selreria.sdk.gamesdk.R;
import com.selreria.sdk.gamesdk.core.utils.SystemUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends Service {
    public static final String CHANNEL_ID_STRING = "japan001";
    /**
     * Directory the zip is written into, read both when writing and when building the File passed
     * to onComplete.
     */
    public static String SAVE_PATH = "";
    public static String SAVE_FILE_NAME = "game.zip";

    // 下载监听器
    public IDownloadCallBackListener listener;
    /**
     * Extras of the latest start command; the download callback reads these fields rather than
     * locals, so they hold whatever the most recent start command set when each callback runs.
     */
    public String downloadUrl;
    public int resId;
    public String type;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        //异常停止
        if(null == intent){
            stopSelf();
        }
        return new Binder();
    }

    /**
     * description：注册下载监听器
     *
     * @param listener
     */
    public void setListner(IDownloadCallBackListener listener) {
        this.listener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        //异常停止
        if(null == intent){
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Android8.0弹出通知
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
            startForeground(1, notification);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DownloadService.this.stopForeground(true);
                }
            }, 1000);
        }
        try {
            downloadUrl = intent.getStringExtra("downloadUrl");
            resId = intent.getIntExtra("resId", 0);
            type = intent.getStringExtra("type");
            // All three extras must be present and resId non-zero; otherwise no download starts
            // and the service is not stopped here.
            if(downloadUrl != null & resId != 0 & type != null){
                // 启动下载任务
                downloadFile(downloadUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * description：启动下载文件
     *
     * @param url
     */
    private void downloadFile(String url) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS) //设置连接超时时间
                .writeTimeout(10, TimeUnit.SECONDS)   //设置写的超时时间
                .readTimeout(20, TimeUnit.SECONDS);    //设置读取超时时间
        final Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpClient client = builder.build();

        Call downloadCall = client.newCall(request);
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
        // the main thread.
        downloadCall.enqueue(new Callback() {
            // 当网络请求失败或异常时执行回调
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("downloadFile onFailure", e.toString());
                if (null != listener) {
                    listener.onFailure(e);
                }
            }

            // 当网络请求响应时执行回调
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int len;
                int index = 0;
                InputStream is = null;
                FileOutputStream fos = null;
                byte[] buf = new byte[4096];

                // 开始
                if (null != listener) {
                    listener.onStart(resId, type, downloadUrl);
                }

                try {

                    // 打开输入流读写数据
                    is = response.body().byteStream();

                    // With a listener set, a non-2xx status is reported as, for example, "HTTP
                    // 404", and the method returns before any file is created.
                    if(!response.isSuccessful() && null != listener){
                        listener.onLoadError(resId, type, url, "HTTP " + response.code());
                        return;
                    }

                    //文件总大小
                    long totalSize = response.body().contentLength();

                    // contentLength is -1 when the server sends no length, and progress needs the
                    // total.
                    if(totalSize == -1 && null != listener){
                        listener.onLoadError(resId, type, url, getResources().getString(R.string.version_package_detection_error));
                        return;
                    }

                    // Sizes are compared in bytes; for a 52,428,800-byte package the message shows
                    // 50Mb, with integer division dropping any fraction.
                    long systemSize = SystemUtil.getSystemSize();

                    //本地磁盘空间不足
                    if(systemSize < totalSize && null != listener){
                        String totalSizeMsg = totalSize/1024/1024 + "Mb";
                        String systemSizeMsg = systemSize/1024/1024 + "Mb";
                        String errMsg = getResources().getString(R.string.insufficient_system_capacity)+ totalSizeMsg +"," + getResources().getString(R.string.system_remaining_capacity)+ systemSizeMsg;
                        listener.onLoadError(resId, type, url, errMsg);
                        return;
                    }
                    // getNameFromUrl finds no '/' here, so the name is always "<resId>.zip" (resId
                    // 42 gives "42.zip"); an older file with that name is deleted first.
                    File file = new File(SAVE_PATH, getNameFromUrl(resId+".zip"));
                    if (file.exists()) {
                        file.delete();
                    }
                    Log.w("开始下载", downloadUrl);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // For example, 5,242,880 of 20,971,520 bytes gives 25; the value is
                        // computed in float and truncated to int.
                        int progress = (int) (sum * 1.0f / totalSize * 100);
                        Log.d("下载进度:", sum*1.0f + "/" + totalSize*1.0f + "(" + progress + ")");

                        // 每读取100次回调一次进度
                        index++;
                        // index counts reads, not bytes, so with full 4096-byte reads a callback
                        // comes about every 400 KB, and the last one can be below 100 percent.
                        if (index % 100 == 0 && null != listener) {
                            listener.onProgress(resId, type, sum*1.0f, totalSize*1.0f);
                        }
                    }
                    fos.flush();
                    // 下载完成
                    fos.close();

                    //关闭流
                    if(is != null){
                        is.close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // The exception goes to reportApkError with the model's mini_id and channel_id
                    // before the listener hears of it.
                    HotupdateConst.getService().reportApkError(e, HotupdateConst.getModel().mini_id, HotupdateConst.getModel().channel_id);
                    if (null != listener) {
                        listener.onLoadError(resId, type, url, e.toString());
                    }
                    return;
                } finally {
                    if (is != null){
                        try {
                            is.close();
                        } catch (IOException e){
                            HotupdateConst.getService().reportApkError(e, HotupdateConst.getModel().mini_id, HotupdateConst.getModel().channel_id);
                        }
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.w("fosClose", e.toString());
                            HotupdateConst.getService().reportApkError(e, HotupdateConst.getModel().mini_id, HotupdateConst.getModel().channel_id);
                        }
                    }

                }
                // Reached only when the try block neither returned nor threw; the File is rebuilt
                // with the same "<resId>.zip" name used for writing.
                if (null != listener) {
                    File file = new File(SAVE_PATH, getNameFromUrl(resId+".zip"));
                    listener.onComplete(resId, type,file);
                }
            }
        });
    }

    /**
     * Local binder: the bound client casts the IBinder to this type and calls getService, which
     * works because client and service share a process.
     */
    public class Binder extends android.os.Binder {
        public DownloadService getService() {
            // 返回当前服务对象
            return DownloadService.this;
        }
    }


    /**
     * description：从下载连接中解析出文件名
     * @param url
     * @return  最后一个'/'之后的部分，不含'/'时返回原字符串
     */
    private String getNameFromUrl(String url) {
        // For "a/b/c.zip" this returns "c.zip"; with no '/' lastIndexOf gives -1 and the whole
        // string comes back.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
