/*
 * Extracts a zip archive into a folder on a background thread and reports start, progress, end and
 * errors through an IUnZipListener. unZip picks the route by API level: on API 24 and up,
 * unZipAPI24 opens the archive with a charset chosen by EncodeUtil, sums the uncompressed size
 * with getZipFileSize, rejects entries with ".." segments and writes each file under paths built
 * by getRealFileName. Below API 24 the work goes to AntZipUtil with GBK. Progress and completion
 * are posted through the shared mHandler, while errors reach the listener on the worker thread and
 * are also reported to the hot-update service.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileUtil {
    public static String unzipErrorStr = "";

    /**
     * Returns at once; the extraction runs on a new thread, so exceptions inside it never reach
     * the caller and arrive through onUnZipError instead.
     */
    public static void unZip(final File zipFile, final String folderPath, final IUnZipListener listener) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onStartUnZip(zipFile);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        unZipAPI24(zipFile, folderPath, listener);
                    } else {
                        unZipAPILow(zipFile, folderPath, listener);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onUnZipError("Stream error", e.toString());
                    }
                    HotupdateConst.getService().reportApkError(e,
                            HotupdateConst.getModel().mini_id,
                            HotupdateConst.getModel().channel_id);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onUnZipError("unknown error", e.toString());
                    }
                    HotupdateConst.getService().reportApkError(e,
                            HotupdateConst.getModel().mini_id,
                            HotupdateConst.getModel().channel_id);
                }
            }
        }).start();

    }

    /**
     * Built with the no-argument constructor, so it attaches to the Looper of the thread that
     * first loads this class; runnables posted here run on that thread, not on the unzip worker.
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static void unZipAPI24(final File zipFile, final String folderPath, final IUnZipListener listener) throws Exception {
        ZipFile zip;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //android 7 以下
            zip = new ZipFile(zipFile);
        } else {
            // EncodeUtil picks the charset for entry names so that non-UTF-8 names decode
            // correctly with the charset-aware ZipFile constructor.
            String encode = EncodeUtil.getEncode(zipFile.getPath(),true);
            zip = new ZipFile(zipFile, Charset.forName(encode));
        }

        Enumeration<?> entries = zip.entries();
        // This opens the archive a second time just to total the uncompressed entry sizes, which
        // becomes the denominator for progress.
        long zipSize = getZipFileSize(zipFile);
        long countSize = 0;
        int progress = 0;
        byte[] buf = new byte[1024];

        while (entries.hasMoreElements()) {
            final ZipEntry entry = (ZipEntry) entries.nextElement();
            // Runs before anything is written, so an archive with a ".." entry stops at that entry
            // with an IOException.
            checkEntryName(entry.getName());
            // if the entry is directory, make the dir!
            if (entry.isDirectory()) {
                String fullPath = folderPath + entry.getName();
                // The path's characters are encoded as ISO-8859-1 bytes and those bytes are
                // decoded again as GB2312 before the directory is made.
                fullPath = new String(fullPath.getBytes("8859_1"), "GB2312");
                File directory = new File(fullPath);
                directory.mkdir();
                continue;
            }

            // getRealFileName also creates any parent directories the entry name implies, so files
            // can be written before their directory entries appear.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(getRealFileName(folderPath, entry.getName())));
            Log.d("解压进度:", folderPath + " " + entry.getName());
            InputStream is = new BufferedInputStream(zip.getInputStream(entry));
            int readLen = 0;
            while ((readLen = is.read(buf, 0, 1024)) != -1) {
                countSize += readLen;
                progress++;
                // Progress is posted once per 100 reads of up to 1024 bytes, roughly every 100 KB;
                // with 250 reads it fires at reads 100 and 200 only. Byte counts are cast to int
                // for the callback.
                if (listener != null  && progress %100 ==0) {
                    final int nowProgress = (int) countSize;
                    final int totalSize = (int) zipSize;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgressUnZip(nowProgress, totalSize);
                        }
                    });
                }
                os.write(buf, 0, readLen);
            }
            is.close();
            os.close();
        }
        zip.close();

        // A final post always reports current equal to total, so the listener sees 100% even when
        // the byte count was not a multiple of the posting interval, and onEndUnZip follows it in
        // the same runnable.
        if (listener != null) {//最后通知一个，更新状态
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressUnZip((int) zipSize, (int) zipSize);
                    listener.onEndUnZip(zipFile);
                }
            });
        }
    }

    static void checkEntryName(String name) throws IOException {
        // Splits on both forward and back slashes, so "a/../b" and "a\..\b" are both rejected;
        // names like "..a" pass because only an exact ".." segment matches.
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw new IOException("Invalid zip entry: " + name);
            }
        }
    }

    private static void unZipAPILow(final File zipFile, final String folderPath, final IUnZipListener listener) throws Exception {
        //如果使用android 7 以下系统
        AntZipUtil.unzip2(zipFile.getAbsolutePath(), folderPath, "GBK", listener);
    }


    public static void checkSystemStorge() {
        long zipSize = SystemUtil.getSystemSize();

    }

    /**
     * Every segment but the last becomes a directory under baseDir, created if absent. For baseDir
     * "/g/" and "a/b/c.js" it makes "/g/a/" and "/g/a/b/" and returns "/g/a/b/c.js". baseDir is
     * joined by plain concatenation, so it must end with a separator.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        String[] dirs = absFileName.split("/");
        File ret;
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                baseDir += dirs[i] + "/";
                ret = new File(baseDir);
                if (!ret.exists()) {
                    ret.mkdirs();
                }
            }
            String[] str = absFileName.split("/");
            ret = new File(baseDir, str[str.length - 1]);
            return ret;
        }
        ret = new File(baseDir, absFileName);

        return ret;
    }

    /**
     * Sums each entry's declared uncompressed size; any failure to open or read the archive is
     * printed and the partial sum, possibly 0, is returned.
     */
    public static long getZipFileSize(File zipFile) {
        long zipSize = 0;
        try {
            ZipFile zip;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                //android 7 以下
                zip = new ZipFile(zipFile);
            } else {
                String encode = EncodeUtil.getEncode(zipFile.getPath(),true);
                zip = new ZipFile(zipFile, Charset.forName(encode));
            }
            Enumeration enu = zip.entries();
            while (enu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enu.nextElement();
                zipSize += entry.getSize();
            }
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zipSize;
    }
}
