/*
 * Bridges the platform LE ScanCallback to IBluetoothAdapter: each single result goes to
 * handleScanResult together with its callback type. Batch results and scan failures are not
 * overridden here.
 */
package com.pridevan.plugin.ble.link;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * Forwards LE scan results to IBluetoothAdapter.
 */
class LeScanCallbackAdapter extends ScanCallback {
    final IBluetoothAdapter owner;

    LeScanCallbackAdapter(IBluetoothAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        owner.handleScanResult(callbackType, result);
    }
}
