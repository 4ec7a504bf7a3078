package com.selreria.sdk.gamesdk.core.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipFile;

public class EncodeUtil {

    /**
     * The charset of a zip's entry names (isZip true) or of a text file's bytes: "UTF-8" when they
     * read as UTF-8, else "GBK".
     */
    public static String getEncode(String path, boolean isZip) {
        try {
            if (isZip) {
                try (ZipFile zip = new ZipFile(path, StandardCharsets.UTF_8)) {
                    Enumeration<?> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        entries.nextElement();
                    }
                }
            } else {
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))));
            }
            return "UTF-8";
        } catch (Exception e) {
            return "GBK";
        }
    }
}
