package com.selreria.sdk.gamesdk.core.utils;

import java.io.File;

/**
 * What ZipFileUtil reports of an unzip.
 */
public interface IUnZipListener {
    void onStartUnZip(File file);

    void onProgressUnZip(int current, int total);

    void onEndUnZip(File file);

    void onUnZipError(String title, String message);
}
