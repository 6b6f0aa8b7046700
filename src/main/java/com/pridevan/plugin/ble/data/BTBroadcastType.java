/*
 * Broadcast type passed to searches; BTScanController stores it and prints it in its scan log.
 */
package com.pridevan.plugin.ble.data;

public enum BTBroadcastType {
    UNKNOWN,
    ALL
}
