/*
 * Plain mutable record for one log entry: the device MAC, event type, message text, a custom type
 * string, a log level, and flags for success and for whether to save it to file. No setter
 * validates its input, and both flags start false until set.
 */
package com.pridevan.plugin.ble.link.log;

public class LogInfo {
    private String macAddress;
    private LogType eventType;
    private boolean saveFile = false;
    private boolean success = false;

    private String message;// 日志内容
    private String type;// 自定义类型
    /**
     * Stored as given with no range check; BleLogger's DEBUG_LEVEL constants run from 1 to 3, but
     * nothing here ties this field to them.
     */
    private int logLevel;// 日志等级

    public void setMacAddress(String mac) {
        this.macAddress = mac;
    }

    public void setSuccess(boolean isSuccess) {
        this.success = isSuccess;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * 事件的文字说明
     */
    public String getMessage() {
        return message;
    }

    /**
     * 自定义类型
     */
    public String getType() {
        return type;
    }

    /**
     * 是否需要保存到本地文件
     */
    public boolean isSaveFile() {
        return saveFile;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // Used for logging; fields are printed raw, so null values appear as null.
        return "LogInfo [macAddress=" + macAddress + ", eventType=" + eventType + ", isSuccess=" + success
                + ", message=" + message + ", type=" + type + ", logLevel=" + logLevel + ", isSaveFile=" + saveFile
                + "]";
    }

    /**
     * 事件类型
     */
    public LogType getEventType() {
        return eventType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEventType(LogType eventType) {
        this.eventType = eventType;
    }


    /**
     * 调试日志等级
     */
    public int getLogLevel() {
        return logLevel;
    }
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
    /**
     * 事件是否需要保存
     */
    public void setSaveFile(boolean saveFile) {
        this.saveFile = saveFile;
    }

}
