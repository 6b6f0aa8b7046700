/*
 * The constructor sets only the enable flag, and both times are set afterwards. BTScanController
 * cycles scans only when the flag is on and scanTime is above zero.
 */
package com.pridevan.plugin.ble.data;

/**
 * Interval scanning: scan for scanTime, then pause for pausesTime, both in milliseconds.
 */
public class BTScanIntervalConfig implements IBManagerConfig {
    private boolean enable;
    /**
     * Starts at 0, which on its own keeps interval scanning off even when enable is true.
     */
    private long scanTime;
    /**
     * Also the wait before a restart and before retrying a failed start; 0 restarts at once.
     */
    private long pausesTime;

    public BTScanIntervalConfig(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public long getPausesTime() {
        return pausesTime;
    }

    public void setPausesTime(long pausesTime) {
        this.pausesTime = pausesTime;
    }

    @Override
    public String toString() {
        return "BTScanIntervalConfig{" +
                ", enable=" + enable +
                ", scanTime=" + scanTime +
                ", pausesTime=" + pausesTime +
                '}';
    }
}
