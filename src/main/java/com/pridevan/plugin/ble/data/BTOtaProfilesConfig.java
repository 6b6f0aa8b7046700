/*
 * Groups a debug flag, a reconnect switch and a reconnect count into one IBManagerConfig. The
 * class exposes only getters and a toString that prints all three.
 */
package com.pridevan.plugin.ble.data;

/**
 * Upgrade log and reconnect settings, applied to every connection.
 */
public class BTOtaProfilesConfig implements IBManagerConfig {
    private boolean fullDebugPermission;
    private boolean disableReconnect;
    /**
     * Any int passes through unchanged, including 0 and negative values; nothing here bounds it.
     */
    private int reconnectCount;

    public boolean isFullDebugPermission() {
        return fullDebugPermission;
    }

    public boolean isDisableReconnect() {
        return disableReconnect;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    @Override
    public String toString() {
        return "BTOtaProfilesConfig{" +
                ", fullDebugPermission=" + fullDebugPermission +
                ", disableReconnect=" + disableReconnect +
                ", reconnectCount=" + reconnectCount +
                '}';
    }
}
