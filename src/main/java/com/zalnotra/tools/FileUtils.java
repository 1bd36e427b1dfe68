/*
 * Builds app file paths and formats byte counts as readable sizes.
 */
package com.zalnotra.tools;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

    /** The app's external files folder (internal if there is none) joined with dir. */
    public static String getFilePath(Context context, String dir) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // dir is appended as given, so it needs its own leading separator.
        return base.getAbsolutePath() + dir;
    }

    /**
     * Uses the largest unit that fits, with two decimals: 1536 gives "1.50KB", 512 gives "512B".
     */
    public static String getFileSizeDescription(long size) {
        DecimalFormat format = new DecimalFormat("#.00");
        if (size >= 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
        } else if (size >= 1024L * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        } else if (size >= 1024) {
            return format.format(size / 1024.0) + "KB";
        }
        return size + "B";
    }
}
