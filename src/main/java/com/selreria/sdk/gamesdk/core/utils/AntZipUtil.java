/*
 * Extracts every entry of a zip into folderPath with Ant's zip reader and the given charset for
 * entry names, posting progress reports and the end report to the listener through
 * ZipFileUtil.mHandler.
 */
package com.selreria.sdk.gamesdk.core.utils;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Unzips below Android 7, where java.util.zip reads entry names only as UTF-8.
 */
public class AntZipUtil {

    /**
     * Reports to the listener as ZipFileUtil.unZipAPI24 does.
     */
    public static void unzip2(String zipPath, String folderPath, String encoding, final IUnZipListener listener) throws Exception {
        final File zipFile = new File(zipPath);
        ZipFile zip = new ZipFile(zipFile, encoding);
        List<ZipEntry> entries = Collections.list(zip.getEntries());
        long size = 0;
        // The total is the sum of the entries' uncompressed sizes and is the denominator of every
        // report; entries of 3000 and 5000 bytes give 8000.
        for (ZipEntry entry : entries) {
            size += entry.getSize();
        }
        final int zipSize = (int) size;
        long countSize = 0;
        int progress = 0;
        byte[] buf = new byte[1024];
        try {
            for (ZipEntry entry : entries) {
                ZipFileUtil.checkEntryName(entry.getName());
                if (entry.isDirectory()) {
                    // folderPath is joined to the entry name with no separator, so it must end in
                    // "/".
                    new File(folderPath + entry.getName()).mkdirs();
                    continue;
                }
                try (InputStream is = new BufferedInputStream(zip.getInputStream(entry));
                     OutputStream os = new BufferedOutputStream(new FileOutputStream(ZipFileUtil.getRealFileName(folderPath, entry.getName())))) {
                    int readLen;
                    while ((readLen = is.read(buf, 0, 1024)) != -1) {
                        countSize += readLen;
                        // progress counts 1024-byte reads, not bytes: a report goes out on every
                        // 100th read, about every 100 KB, so a small entry may post no report at
                        // all.
                        progress++;
                        if (listener != null && progress % 100 == 0) {
                            // Copied to a final local because the runnable runs later on mHandler,
                            // after countSize has moved on.
                            final int nowProgress = (int) countSize;
                            ZipFileUtil.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgressUnZip(nowProgress, zipSize);
                                }
                            });
                        }
                        os.write(buf, 0, readLen);
                    }
                }
            }
        } finally {
            // The zip is closed even when an entry throws; the exception then reaches the caller,
            // and no end report is posted.
            zip.close();
        }
        if (listener != null) {
            ZipFileUtil.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reports the total once more so the progress bar ends full, whatever the last
                    // periodic report said.
                    listener.onProgressUnZip(zipSize, zipSize);
                    listener.onEndUnZip(zipFile);
                }
            });
        }
    }
}
