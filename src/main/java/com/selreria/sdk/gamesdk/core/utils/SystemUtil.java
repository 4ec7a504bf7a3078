/*
 * Reads device and package facts on demand: free bytes on the external storage volume, and this
 * app's version name and version code from the PackageManager. The version lookups fold any
 * failure into a default value rather than throwing.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class SystemUtil {

    /**
     * 系统剩余空间
     */
    public static long getSystemSize(){

        File file = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(file.getAbsolutePath());
        long blocksize = statFs.getBlockSizeLong();
        long avaliableBlocks = statFs.getAvailableBlocksLong();
        // Free space is available blocks times block size, both as long so large volumes do not
        // overflow; for example 1000 blocks of 4096 bytes gives 4096000.
        return avaliableBlocks * blocksize;
    }

    //获取app当前版本号
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---

            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // A missing version name is turned into "", so callers get "" both for a null name and
            // for a failed lookup.
            versionName = TextUtils.isEmpty(versionName) ? "" : versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    //获取app当前版本号
    public static int getAppVersionCode(Context context) {
        int versionInt = 0;

        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionInt = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays 0 if the package lookup throws.
        return versionInt;
    }
}
