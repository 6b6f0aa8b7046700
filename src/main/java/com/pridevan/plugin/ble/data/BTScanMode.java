/*
 * Sync scan mode with a single value; BTScanController stores it and prints it in the scan log.
 */
package com.pridevan.plugin.ble.data;

public enum BTScanMode {
    DeviceSync
}
