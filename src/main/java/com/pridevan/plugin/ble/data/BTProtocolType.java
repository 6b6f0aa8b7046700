/*
 * Protocol names. BTScanController reports Unknown when a device type has no registered service.
 */
package com.pridevan.plugin.ble.data;

/**
 * BTDeviceInfo keeps the protocol as the constant's name, e.g. "AOJ".
 */
public enum BTProtocolType {
    Unknown,
    Standard,
    AOJ
}
