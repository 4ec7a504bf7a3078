/*
 * Drives the splash-screen hot update: on first launch it unpacks the bundled game.zip (and an OBB
 * if the useObb string resource is "true") into the game root, then fetches version data, binds
 * the DownloadService, downloads a newer full version when the server id beats the local one, and
 * finally applies patches one at a time. Downloads are handed to DownloadService through extras on
 * the shared downloadServiceIntent; startUnzip takes a finished archive with its type, records the
 * result in HotupdateModel and resumes the chain. When no patch is left, the service is unbound
 * and the listener's onUpdateComplete fires. Any error ends in showErrAlert, which restarts the
 * root activity.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selreria.sdk.gamesdk.SelreriaSplashActivity;
import com.selreria.sdk.gamesdk.R;
import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.core.download.DownloadServiceConnection;
import com.selreria.sdk.gamesdk.core.mvc.BaseController;
import com.selreria.sdk.gamesdk.core.utils.IUnZipListener;
import com.selreria.sdk.gamesdk.core.utils.Tools;
import com.selreria.sdk.gamesdk.core.utils.ZipFileUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.data.PatchData;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONObject;

public class HotupdateController extends BaseController {
    public HotupdateModel mod = null;
    public HotupdateService service = null;
    public DownloadServiceConnection downloadServiceConnection = null;
    protected Intent downloadServiceIntent;
    protected IHotUpdateListener hotUpdateListener = null;
    protected SelreriaSplashActivity splashActivity = null;

    protected int mini_id = 0;

    /**
     * Registers a fresh model and service with BaseController and keeps the returned references
     * for direct use below.
     */
    public HotupdateController(){
        mod = (HotupdateModel)this.setModel(new HotupdateModel());
        service = (HotupdateService)this.setService(new HotupdateService());
    }


    /**
     * Must run before anything else here, since every later step reads splashActivity and needs
     * the DownloadServiceConnection built from it.
     */
    public void startHotupdate(SelreriaSplashActivity ac, IHotUpdateListener ls){
        this.hotUpdateListener = ls;
        this.splashActivity = ac;

        downloadServiceConnection = new DownloadServiceConnection(ac);
        if(mod.isFirstStart(ac) == true){
            this.startFirstUnzip();
        }else{
            this.startCheckVersion();
        }


    }
    protected void startFirstUnzip(){

        // The archive unzipped is files/download/game.zip; this path is built here and is not
        // passed to the asset copy.
        File outDirs = new File(splashActivity.getFilesDir().getAbsolutePath()+"/download/");
        if(!outDirs.exists()){
            outDirs.mkdirs();
        }
        File gameFile = new File(outDirs, "game.zip");
        Tools.copyAssetAndWrite(splashActivity, "game.zip");
        // firstUnzipVerId must be a decimal integer string, or Integer.parseInt throws here before
        // any unzip starts.
        this.startFirestUnzip(gameFile, Integer.parseInt(mod.firstUnzipVerId));
    }

    public void startFirestUnzip(final File file,final int resId){
        // unZip itself spawns a worker thread, so scheduling it on the UI thread does not block
        // the UI; listener callbacks then arrive off the UI thread and each hops back with
        // runOnUiThread before touching views.
        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZipFileUtil.unZip(file, HotupdateConst.GAME_ROOT_PATH, new IUnZipListener() {
                        @Override
                        public void onStartUnZip(File file) {
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.decompressing_version_package));
                                    splashActivity.progressBar.setVisibility(View.VISIBLE);
                                    splashActivity.progressBar.setProgress(0);
                                }
                            });
                        }

                        @Override
                        public void onProgressUnZip(final int current, final int total) {
                            final DecimalFormat df = new DecimalFormat("#");
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The bar takes the ceiling of the percentage, so 512000 of
                                    // 1024000 bytes shows 50 and any partial step rounds up.
                                    splashActivity.progressBar.setProgress(((int) Math.ceil(((float) current / total) * 100)));
                                    // DecimalFormat "#" prints the percentage with no decimals, so
                                    // 33.3 displays as "33%".
                                    splashActivity.progressTxt.setText(df.format(((float) current / total) * 100.0f) + "%");
                                }
                            });

                        }

                        @Override
                        public void onEndUnZip(File file) {
                            Log.w("解压完成", "patch " + resId);
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.msgTxt.setText("");
                                    splashActivity.progressBar.setProgress(100);
                                    splashActivity.progressTxt.setText("100%");

                                    // With an OBB, the first-start flag and local version are
                                    // recorded only after the OBB unzip completes under
                                    // TYPE_FIRST; a missing OBB file stops the flow at an alert
                                    // and nothing is recorded.
                                    if(splashActivity.getString(R.string.useObb).equals("true")){
                                        String obbPath = OBBUtil.getObbFilePath(splashActivity);
                                        File obbFile = new File(obbPath);
                                        if(!obbFile.exists()){
                                            showErrAlert(splashActivity, "warnning","no obb file in "+obbFile.getAbsolutePath());
                                        }else{
                                            startUnzip(obbFile, Integer.parseInt(mod.firstUnzipVerId), TYPE_FIRST);
                                        }
                                    }else{
                                        // Recording the flag makes the next launch skip the
                                        // bundled unzip and go straight to the version check.
                                        mod.setFirstStartFlag(splashActivity);
                                        mod.setLocalVersion(splashActivity, resId);
                                        startCheckVersion();
                                    }

                                }
                            });
                        }

                        @Override
                        public void onUnZipError(String title, String message) {
                            showErrAlert(splashActivity, title, message);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrAlert(splashActivity, splashActivity.getResources().getString(R.string.error_decompressing), e.toString());
                }
            }
        });

    }

    /**
     * These type strings are sent to DownloadService as the "type" extra and matched again in
     * startUnzip to decide what to record after extraction.
     */
    private static final String TYPE_FIRST = "first";
    private static final String TYPE_VERSION = "version";
    private static final String TYPE_PATCH = "patch";
    /**
     * Same UI handling as the first unzip; what differs is the bookkeeping on completion, chosen
     * by type.
     */
    public void startUnzip(final File file, final int resId, final String type){
        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w("开始解压", type+" "+resId);
                try {
                    ZipFileUtil.unZip(file, HotupdateConst.GAME_ROOT_PATH, new IUnZipListener() {
                        @Override
                        public void onStartUnZip(File file) {
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.decompressing_version_package));
                                    splashActivity.progressBar.setVisibility(View.VISIBLE);
                                    splashActivity.progressBar.setProgress(0);
                                }
                            });
                        }

                        @Override
                        public void onProgressUnZip(final int current, final int total) {
                            final DecimalFormat df = new DecimalFormat("#");
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.progressBar.setProgress(((int) Math.ceil(((float) current / total) * 100)));
                                    splashActivity.progressTxt.setText(df.format(((float) current / total) * 100.0f) + "%");
                                }
                            });

                        }

                        @Override
                        public void onEndUnZip(File file) {
                            Log.w("解压完成", "patch " + resId);
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.msgTxt.setText("");
                                    splashActivity.progressBar.setProgress(100);
                                    splashActivity.progressTxt.setText("100%");

                                    switch (type){
                                        case TYPE_FIRST:
                                            mod.setFirstStartFlag(splashActivity);
                                            mod.setLocalVersion(splashActivity, resId);
                                            startCheckVersion();
                                            break;

                                        // A full version replaces the local version number, which
                                        // changes which patches checkPatchs treats as applicable.
                                        case TYPE_VERSION:
                                            mod.setLocalVersion(splashActivity, resId);
                                            checkPatchs();
                                            break;

                                        // Recording the patch id before calling checkPatchs again
                                        // is what moves the loop to the next patch; without it the
                                        // same patch would be downloaded again.
                                        case TYPE_PATCH:
                                            mod.addLocalPatchID(splashActivity, resId);
                                            checkPatchs();
                                            break;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUnZipError(String title, String message) {
                            // The failed archive is deleted before the alert is shown.
                            file.delete();
                            showErrAlert(splashActivity, title, message);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrAlert(splashActivity, splashActivity.getResources().getString(R.string.error_decompressing), e.toString());
                }
            }
        });

    }

    /**
     * Relies on getGameVersion filling mod.version_data before it reports success, since
     * checkVersion and checkPatchs read it.
     */
    protected void startCheckVersion(){
        splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.requesting_version_data));
        splashActivity.progressTxt.setText("");
        splashActivity.progressBar.setVisibility(View.INVISIBLE);

        service.getGameVersion(mod.mini_id, new IHotupdateServiceResponse() {
            @Override
            public void onSuccessReponse(JSONObject jsonObject) {
                Log.d("debug:", mod.version_data.toString());
                splashActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Binding must come before checkVersion, because it creates
                        // downloadServiceIntent, which the download methods add their extras to.
                        startDownloadService();
                        checkVersion();
                    }
                });
            }

            @Override
            public void onErrorCode(int code, String msg) {
                showErrAlert(splashActivity, splashActivity.getResources().getString(R.string.error_code)+code, msg);
            }

            @Override
            public void onRequestFailure(IOException e) {
                showErrAlert(splashActivity, splashActivity.getResources().getString(R.string.network_request_error), e.toString());

            }
        });
    }

    private boolean isBind = false;
    protected void startDownloadService(){
        splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.starting_download_server));
        downloadServiceIntent = new Intent(splashActivity, DownloadService.class);
        // BIND_AUTO_CREATE makes the service run while bound; it is also started explicitly, as a
        // foreground service on API 26 and up, and only when the bind succeeded.
        isBind = splashActivity.bindService(downloadServiceIntent, downloadServiceConnection, Context.BIND_AUTO_CREATE);

        if(isBind){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                splashActivity.startForegroundService(downloadServiceIntent);
            }else{
                splashActivity.startService(downloadServiceIntent);
            }
        }else{
            splashActivity.msgTxt.setText("bindService error!");
        }
    }

    /**
     * isBind guards against unbinding twice, since both completion and the error dialog call this.
     */
    protected void unbindDownloadService(){
        if(isBind){
            splashActivity.unbindService(downloadServiceConnection);
            isBind = false;
        }
    }

    protected void checkVersion(){
        splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.checking_version));
        int localVersion = mod.getLocalVersion(splashActivity);
        // Only a strictly higher server id triggers a full download; for example server 7 against
        // local 5 downloads version 7, while equal ids go straight to patches.
        if(mod.version_data.id > localVersion){
            this.startDownloadVersionZIP(mod.version_data);
        }else{
            checkPatchs();
        }
    }

    protected void checkPatchs(){
        splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.checking_patches));

        boolean dealPatchFinish = true;
        String[] localPatchIds = mod.getLocalPatchIds(splashActivity);
        int localVersion = this.mod.getLocalVersion(splashActivity);
        // Picks the first patch in list order that is not yet recorded locally (ids compared as
        // strings) and whose parent is the current local version, downloads it and stops. With
        // local version 5, applied ["11"], and patches 11 (parent 5), 12 (parent 5), 13 (parent
        // 4), it downloads 12 and never 13.
        for(final PatchData patch : mod.version_data.patchs){
            if(!Arrays.asList(localPatchIds).contains(patch.id+"") && (patch.parent.id == localVersion)){
                dealPatchFinish = false;
                Log.w("开始下载", "patch "+patch.id);
                startDownloadPatchZIP(patch);
                break;
            }
        }

        // Reached when no applicable patch is left, including an empty patch list; only here does
        // the update finish.
        if(dealPatchFinish){
            splashActivity.msgTxt.setText("");
            splashActivity.progressTxt.setText("");
            splashActivity.progressBar.setVisibility(View.INVISIBLE);

            unbindDownloadService();
            if(hotUpdateListener != null){
                this.hotUpdateListener.onUpdateComplete();
            }
        }

    }

    private void startDownloadVersionZIP(final VersionData data){

        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.downloading) + "["+data.id+"]"+splashActivity.getResources().getString(R.string.version_pack) +"...");
                splashActivity.progressBar.setVisibility(View.VISIBLE);
                splashActivity.progressTxt.setText("");
            }
        });

        // Extras overwrite those from any earlier download on the same intent, so the service sees
        // only the current url, type and id.
        downloadServiceIntent.putExtra("downloadUrl", data.path);
        downloadServiceIntent.putExtra("type", TYPE_VERSION);
        downloadServiceIntent.putExtra("resId", data.id);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            splashActivity.startForegroundService(downloadServiceIntent);
        }else{
            splashActivity.startService(downloadServiceIntent);
        }

    }

    private void startDownloadPatchZIP(final PatchData data){
        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.downloading) + "["+data.id+"]" + splashActivity.getResources().getString(R.string.patch_pack) + "...");
                splashActivity.progressBar.setVisibility(View.VISIBLE);
                splashActivity.progressTxt.setText("");
            }
        });

        downloadServiceIntent.putExtra("downloadUrl", data.path);
        downloadServiceIntent.putExtra("type", TYPE_PATCH);
        downloadServiceIntent.putExtra("resId", data.id);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            splashActivity.startForegroundService(downloadServiceIntent);
        }else{
            splashActivity.startService(downloadServiceIntent);
        }

    }

    /**
     * Posts to the UI thread itself, so callers on worker threads, such as the unzip error
     * callbacks, can use it directly; a null activity returns without showing anything.
     */
    public void showErrAlert(Activity ac, final String title, final String msg) {

        if (ac == null) return;
        //返回到根activity
        while (ac.getParent() != null){
            ac = ac.getParent();
        }

        final Activity rootActivity = ac;
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(rootActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(rootActivity, rootActivity.getResources().getString(R.string.submitted_error_message),Toast.LENGTH_SHORT).show();
                        // Confirming unbinds the download service and restarts the root activity
                        // with its own intent, with transition animations turned off on both
                        // finish and start.
                        unbindDownloadService();
                        //重启游戏
                        Intent it = rootActivity.getIntent();
                        rootActivity.overridePendingTransition(0, 0);
                        rootActivity.finish();
                        rootActivity.overridePendingTransition(0, 0);
                        rootActivity.startActivity(it);
                    }
                });
                builder.show();
            }
        });

    }
}
