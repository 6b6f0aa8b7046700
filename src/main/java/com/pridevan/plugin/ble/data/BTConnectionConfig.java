/*
 * Immutable config holding one delay value. The value is set only through the constructor and
 * handed to the manager as an IBManagerConfig.
 */
package com.pridevan.plugin.ble.data;

/**
 * Delay in milliseconds before sync restarts after Bluetooth comes back on.
 */
public class BTConnectionConfig implements IBManagerConfig {
    private long delayTime;

    public BTConnectionConfig(long delayTime) {
        this.delayTime = delayTime;
    }

    public long getDelayTime() {
        return delayTime;
    }

    @Override
    public String toString() {
        return "BTConnectionConfig{" +
                ", delayTime=" + delayTime +
                '}';
    }
}
