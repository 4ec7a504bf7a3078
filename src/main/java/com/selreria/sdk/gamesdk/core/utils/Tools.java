/*
 * Copies a bundled asset into the app's download folder.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tools {

    /**
     * Copies the asset to filesDir/download/ under the same name; false when it can't.
     */
    public static boolean copyAssetAndWrite(Context context, String fileName) {
        // The download folder must already exist, and loadGame creates it; without it,
        // FileOutputStream throws FileNotFoundException, which is an IOException, and the method
        // returns false. An existing file with the same name is overwritten.
        File outFile = new File(context.getFilesDir().getAbsolutePath() + "/download/", fileName);
        try (InputStream is = context.getAssets().open(fileName);
             OutputStream os = new FileOutputStream(outFile)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            Log.w("copyAssetAndWrite", e.toString());
            return false;
        }
    }
}
