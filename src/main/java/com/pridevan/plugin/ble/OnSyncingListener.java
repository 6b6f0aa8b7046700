/*
 * A sync caller implements this interface. Every callback carries the device's broadcast ID, so
 * one listener can tell several devices apart.
 */
package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * Receives connection states, device info and measured data while syncing.
 */
public interface OnSyncingListener {
    void onStateChanged(String broadcastId, BTConnectState state);

    void onDeviceInfoUpdate(String broadcastId, BTDeviceInfo deviceInfo);

    void onDeviceDataUpdate(String broadcastId, IDeviceData data);
}
