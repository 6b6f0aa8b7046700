/*
 * Handed to the manager as an IBManagerConfig. The flag is read through isEnable and starts as
 * false, Java's default for an unset boolean.
 */
package com.pridevan.plugin.ble.data;

/**
 * Turns the library's logger on or off.
 */
public class BTLoggerConfig implements IBManagerConfig {
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "BTLoggerConfig{" +
                ", enable=" + enable +
                '}';
    }
}
