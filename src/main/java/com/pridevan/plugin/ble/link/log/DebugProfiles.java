/*
 * Settings for debug file logging: the output directory, the host app version written into new log
 * files, a user name and a permission flag. sdkPermission and saveActionReport are only ever
 * assigned together, so they always hold the same value.
 */
package com.pridevan.plugin.ble.link.log;

public class DebugProfiles {
    /**
     * Handed to LogPathHelper.resolveLogPath by DebugLogWriter, together with a default of
     * VendorApp/log.
     */
    private String filePath;// 输出目录
    private String userName;
    /**
     * Set into the new LogFileInfo when DebugLogWriter creates a fresh file.
     */
    private String appVersion;// 宿主app版本号
    private boolean saveActionReport;
    private boolean sdkPermission = false;

    public DebugProfiles(boolean permission) {
        //权限默认开关一致
        this.sdkPermission = permission;
        this.saveActionReport = permission;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * 设置调试用户名
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 是否允许开启记录日志功能
     */
    public boolean getSdkPermission() {
        return sdkPermission;
    }

    @Override
    public String toString() {
        return "DebugProfiles [sdkPermission=" + sdkPermission + ", saveActionReport=" + saveActionReport + ", filePath="
                + filePath + ", userName=" + userName + ", appVersion=" + appVersion + "]";
    }

    public void setAppVersion(String version) {
        this.appVersion = version;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public boolean isSaveActionReport() {
        return saveActionReport;
    }

    /**
     * 是否开启记录日志功能
     */
    public void setSdkPermission(boolean permission) {
        this.sdkPermission = permission;
        this.saveActionReport = permission;
    }

}
