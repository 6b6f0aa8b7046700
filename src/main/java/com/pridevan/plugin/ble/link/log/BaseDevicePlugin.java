/*
 * Gives subclasses builders that wrap a message and its details in a LogInfo, and one output
 * method for the result. Callers build an entry with a get*LogInfo method and pass it to
 * printLogMessage. That method prints every entry and forwards the ones marked for saving to
 * BleLogManager.
 */
package com.pridevan.plugin.ble.link.log;

/**
 * 日志基类，提供日志信息的创建与输出
 * <p>
 * The three get*LogInfo methods build entries that are printed at their debug level and saved to
 * the device's log file; getPrintLogInfo builds entries that are only printed.
 */
public abstract class BaseDevicePlugin {

    /**
     * 普通日志，保存到文件
     */
    public LogInfo getGeneralLogInfo(String mac, String msg, LogType type, String extra, boolean isSuccess) {
        return createLogInfo(mac, msg, type, extra, isSuccess, BleLogger.DEBUG_LEVEL_GENERAL);
    }

    /**
     * 高级日志，保存到文件
     */
    public LogInfo getAdvancedLogInfo(String mac, String msg, LogType type, String extra, boolean isSuccess) {
        return createLogInfo(mac, msg, type, extra, isSuccess, BleLogger.DEBUG_LEVEL_ADVANCED);
    }

    /**
     * 最高级日志，保存到文件
     */
    public LogInfo getSuperLogInfo(String mac, String msg, LogType type, String extra, boolean isSuccess) {
        return createLogInfo(mac, msg, type, extra, isSuccess, BleLogger.DEBUG_LEVEL_SUPREME);
    }

    /**
     * 只打印到控制台，不保存
     */
    public LogInfo getPrintLogInfo(String msg, int logLevel) {
        // This builder never sets the save flag or any address or type, so printLogMessage only
        // prints such an entry.
        LogInfo logInfo = new LogInfo();
        logInfo.setMessage(msg);
        logInfo.setLogLevel(logLevel);
        return logInfo;
    }

    /**
     * Prints the message through BleLogger and, when the entry is to be saved, reports it to
     * BleLogManager with its address, type, result and extra text.
     */
    public void printLogMessage(LogInfo logInfo) {
        // A null entry is ignored, so a caller can pass any builder result without checking it
        // first.
        if (logInfo == null) {
            return;
        }
        BleLogger.log(this, logInfo.getMessage(), logInfo.getLogLevel());
        if (logInfo.isSaveFile()) {
            // Arguments go in this order: address, event type, success, message, then the extra
            // text.
            BleLogManager.getInstance().log(logInfo.getMacAddress(), logInfo.getEventType(),
                    logInfo.isSuccess(), logInfo.getMessage(), logInfo.getType());
        }
    }

    private LogInfo createLogInfo(String mac, String msg, LogType type, String extra, boolean isSuccess, int logLevel) {
        // Starting from the print-only entry sets the message and level in one place. The code
        // then adds the fields BleLogManager needs and marks the entry for saving.
        LogInfo logInfo = getPrintLogInfo(msg, logLevel);
        logInfo.setMacAddress(mac);
        logInfo.setEventType(type);
        // The extra text is stored as the entry's type; the LogType itself goes into the event
        // type.
        logInfo.setType(extra);
        logInfo.setSuccess(isSuccess);
        logInfo.setSaveFile(true);
        return logInfo;
    }
}
