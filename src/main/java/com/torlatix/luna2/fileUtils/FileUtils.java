package com.torlatix.luna2.fileUtils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers for the transfer tasks.
 */
public class FileUtils {

    /**
     * The whole file as bytes; a file that cannot be read gives an empty array.
     */
    public static byte[] readFileAsBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.e("MyLog", "FileUtils:readFileAsBytes() - Error: не удалось прочитать файл " + path, e);
            // An empty file gives the same empty array, so callers cannot tell it from a read that
            // failed.
            return new byte[0];
        }
    }
}
