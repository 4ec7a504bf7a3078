/*
 * Callbacks that DownloadService calls for a download; each one carries resId and type, so one
 * listener can serve several downloads, except onFailure, which carries only the IOException.
 */
package com.selreria.sdk.gamesdk.core.download;

import java.io.File;
import java.io.IOException;

/**
 * What DownloadService reports of a download, from OkHttp's thread.
 */
public interface IDownloadCallBackListener {
    void onStart(int resId, String type, String url);

    void onProgress(int resId, String type, float current, float max);

    void onComplete(int resId, String type, File file);

    void onLoadError(int resId, String type, String url, String msg);

    void onFailure(IOException e);
}
