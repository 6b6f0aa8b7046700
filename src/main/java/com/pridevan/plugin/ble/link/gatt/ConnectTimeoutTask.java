/*
 * A runnable that captures a device address and its gatt. When it fires,
 * GattManager.disconnectGatt is called with exactly the gatt object captured at creation.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;

class ConnectTimeoutTask implements Runnable {
    @Override
    public void run() {
        // Deferred so the disconnect runs on whichever handler this task was posted to.
        owner.disconnectGatt(address, gatt);
    }

    final GattManager owner;
    final String address;
    final BluetoothGatt gatt;

    ConnectTimeoutTask(GattManager owner, String address, BluetoothGatt gatt) {
        this.owner = owner;
        this.address = address;
        this.gatt = gatt;
    }
}
