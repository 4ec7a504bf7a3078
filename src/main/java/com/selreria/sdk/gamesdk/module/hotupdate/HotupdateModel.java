/*
 * Holds the hot update's state. loadSettings fills the settings from resources and a description
 * of the device, the server's answer goes into version_data, and the install state is read and
 * written through one private preferences file, with each write committed before its method
 * returns.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.selreria.sdk.gamesdk.R;
import com.selreria.sdk.gamesdk.core.mvc.BaseModel;
import com.selreria.sdk.gamesdk.core.utils.SystemUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

/**
 * The hot update's settings, the server's newest version, and what is installed (kept in
 * SharedPreferences).
 */
public class HotupdateModel extends BaseModel {
    private static final String PREFS = "hotupdate";

    public int mini_id;
    public String channel_id;
    public String requestUrl;
    public String system_info;
    public boolean isOpenVConsole;
    public String firstUnzipVerId;
    public VersionData version_data;

    /**
     * Reads the settings from the resources and describes the device.
     */
    public void loadSettings(Context context) {
        // Must run before any of these fields is read; loadGame calls it first.
        mini_id = context.getResources().getInteger(R.integer.mini_id);
        channel_id = context.getString(R.string.channel_id);
        requestUrl = context.getString(R.string.request_url);
        firstUnzipVerId = context.getString(R.string.first_unzip_ver_id);
        // Reads like "Android 10 (API 29); Maker Model; app 1.0", with the manufacturer and model
        // that the device reports.
        system_info = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "); "
                + Build.MANUFACTURER + " " + Build.MODEL + "; app " + SystemUtil.getAppVersionName(context);
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isFirstStart(Context context) {
        // True until setFirstStartFlag has run once on this install.
        return prefs(context).getBoolean("firstStart", true);
    }

    public void setFirstStartFlag(Context context) {
        prefs(context).edit().putBoolean("firstStart", false).commit();
    }

    public int getLocalVersion(Context context) {
        // 0 when no version has been stored.
        return prefs(context).getInt("localVersion", 0);
    }

    public void setLocalVersion(Context context, int version) {
        prefs(context).edit().putInt("localVersion", version).commit();
    }

    public String[] getLocalPatchIds(Context context) {
        String ids = prefs(context).getString("patchIds", "");
        // The empty check is needed because splitting "" gives one empty id instead of none.
        return ids.isEmpty() ? new String[0] : ids.split(",");
    }

    public void addLocalPatchID(Context context, int id) {
        String ids = prefs(context).getString("patchIds", "");
        // The ids are kept as one comma-joined string: adding 3 and then 5 to an empty list stores
        // "3" and then "3,5". The same id added twice is stored twice.
        prefs(context).edit().putString("patchIds", ids.isEmpty() ? "" + id : ids + "," + id).commit();
    }
}
