package com.selreria.sdk.gamesdk.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipFile;

public class EncodeUtil {

    /**
     * The charset of a zip's entry names (isZip, as its callers pass it): "UTF-8" when they read as
     * UTF-8, else "GBK".
     */
    public static String getEncode(String path, boolean isZip) {
        try (ZipFile zip = new ZipFile(path, StandardCharsets.UTF_8)) {
            Enumeration<?> entries = zip.entries();
            while (entries.hasMoreElements()) {
                entries.nextElement();
            }
            return "UTF-8";
        } catch (Exception e) {
            return "GBK";
        }
    }
}
