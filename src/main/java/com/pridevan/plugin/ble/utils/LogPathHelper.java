/*
 * Picks the directory where log files will be written. resolveLogPath prefers a caller-supplied
 * custom directory, creating it if needed, and falls back to getStorageDir when that path is empty
 * or unusable. getStorageDir builds a folder under external storage when it is mounted, or under
 * the app's files directory otherwise.
 */
package com.pridevan.plugin.ble.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.pridevan.plugin.ble.link.log.BleLogger;

import java.io.File;

public abstract class LogPathHelper {
    public static String resolveLogPath(String customPath, String path, Context context) {
        if (customPath != null && !TextUtils.isEmpty(customPath)) {
            File customLogsStorage = new File(customPath);
            try {
                customLogsStorage.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
                BleLogger.logError("LS-BLE", "failed to create custom log file path,has exception >> " + e.toString());
            }
            // mkdirs reports failure by returning false rather than throwing, so this check, not
            // the catch, decides whether the custom path is used; an existing plain file at that
            // path also falls back.
            if (!customLogsStorage.exists() || !customLogsStorage.isDirectory()) {
                BleLogger.logError("LS-BLE", "unable to use custom path:" + customPath);
                return getStorageDir(context, path);
            } else {
                BleLogger.logError("LS-BLE", "custom log file path >> " + customLogsStorage.getAbsolutePath());
                // Returned without a trailing separator, unlike the result of getStorageDir.
                return customLogsStorage.getAbsolutePath();
            }
        } else {
            return getStorageDir(context, path);
        }
    }

    public static String getStorageDir(Context context, String folderName) {
        try {
            // Uses external storage only when it is mounted; otherwise the app's files directory.
            boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            StringBuffer sbStoragePath = new StringBuffer();
            if (hasSDCard) {
                sbStoragePath.append(Environment.getExternalStorageDirectory().getPath() + File.separator);
            } else {
                // Use the app files directory
                sbStoragePath.append(context.getFilesDir().getAbsolutePath() + File.separator);
            }
            // With folderName "ble" and external storage mounted, the result is the external
            // storage path followed by "/ble/", always ending in a separator.
            sbStoragePath.append(folderName + File.separator);
            File file = new File(sbStoragePath.toString());
            if (!file.exists()) {
                file.mkdirs();
                System.err.println("sky-test,create file path >>" + sbStoragePath.toString());
            }
            return sbStoragePath.toString();
        } catch (Exception e) {
            // Any exception yields an empty string instead of propagating to the caller.
            return "";
        }
    }
}
