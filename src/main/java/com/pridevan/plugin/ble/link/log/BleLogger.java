/*
 * Static gate for console logging through android.util.Log. Every output method stays silent until
 * enabled is set, by enable, by openDebugMode, or by init on a debuggable app, and empty messages
 * are always skipped. The profile string decides how leveled log calls map to Android log
 * priorities.
 */
package com.pridevan.plugin.ble.link.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志处理类，打印日志到控制台
 */
public abstract class BleLogger {

    public static final int DEBUG_LEVEL_ADVANCED = 2;
    public static final int DEBUG_LEVEL_GENERAL = 1;
    public static final int DEBUG_LEVEL_SUPREME = 3;
    public static final String KEY_BLUETOOTH_LOG_FILES = "com.pridevan.plugin.ble.link.log.e";

    /**
     * Levels accepted outside the plugin.debug profile; SUPREME (3) is not in the list, so level-3
     * calls are dropped there.
     */
    private static List debugLevels = new ArrayList();

    static {
        debugLevels.add(DEBUG_LEVEL_GENERAL);
        debugLevels.add(DEBUG_LEVEL_ADVANCED);
    }

    private static boolean enabled = false;
    private static String profile = "test";

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * Overwrites any earlier enable or disable call; a null context or any exception leaves
     * logging disabled.
     */
    public static void init(Context context) {
        boolean debuggable = false;
        try {
            if (context != null && context.getApplicationInfo() != null) {
                debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (Exception e) {
        }
        enabled = debuggable;
    }

    private static String getProfile() {
        return profile;
    }

    public static void logDebug(String tag, String message) {
        if (enabled) {
            if (TextUtils.isEmpty(message)) {
                return;
            }
            Log.d(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (enabled) {
            if (TextUtils.isEmpty(message)) {
                return;
            }
            Log.e(tag, message);
        }
    }

    public static void log(Object caller, String message,
                           int debugLevel) {
        if (TextUtils.isEmpty(message))
            return;
        if (!enabled)
            return;
        // Under plugin.debug, levels 1 and 2 go out at info priority and level 3 at error; any
        // other level prints nothing.
        if (getProfile().equals("plugin.debug")) {
            if (debugLevel == DEBUG_LEVEL_GENERAL) {
                Log.i(tagOf(caller), message);
            }
            if (debugLevel == DEBUG_LEVEL_ADVANCED) {
                Log.i(tagOf(caller), message);
            }
            if (debugLevel == DEBUG_LEVEL_SUPREME) {
                Log.e(tagOf(caller), message);
            }
        } else

        if (debugLevels.contains(debugLevel))
            Log.d(tagOf(caller), message);
    }

    /**
     * Same as logDebug: printed only when logging is enabled and the message is non-empty.
     */
    public static void log(String tag, String message) {
        logDebug(tag, message);
    }

    /**
     * 开启调试模式：打开日志输出并切换到指定的配置，"plugin.debug" 输出所有等级
     */
    public static void openDebugMode(String userKey) {
        enabled = true;
        // An empty key keeps the current profile, so logging is turned on without changing how
        // levels are handled.
        if (!TextUtils.isEmpty(userKey)) {
            setProfile(userKey);
        }
    }

    public static void setProfile(String newProfile) {
        profile = newProfile;
    }

    /**
     * The caller is ignored; every leveled message uses the fixed tag Dev-BLE.
     */
    private static String tagOf(Object caller) {
        return "Dev-BLE";
    }

}
