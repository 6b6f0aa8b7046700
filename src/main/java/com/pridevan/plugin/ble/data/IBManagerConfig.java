package com.pridevan.plugin.ble.data;

/**
 * A configuration handed to AHDevicePlugin.setManagerConfig; the concrete type selects what it
 * configures.
 */
public interface IBManagerConfig {
}
