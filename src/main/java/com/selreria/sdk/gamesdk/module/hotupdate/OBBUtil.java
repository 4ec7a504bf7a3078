package com.selreria.sdk.gamesdk.module.hotupdate;

import android.content.Context;

import com.selreria.sdk.gamesdk.core.utils.SystemUtil;

import java.io.File;

public class OBBUtil {

    /**
     * The main expansion file of this version: main.versionCode.package.obb in the app's OBB folder.
     */
    public static String getObbFilePath(Context context) {
        String name = "main." + SystemUtil.getAppVersionCode(context) + "." + context.getPackageName() + ".obb";
        return new File(context.getObbDir(), name).getAbsolutePath();
    }
}
