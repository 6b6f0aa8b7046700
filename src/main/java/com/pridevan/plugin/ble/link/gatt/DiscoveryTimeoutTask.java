/*
 * A runnable that captures an address and its gatt. Running it calls
 * GattManager.postServiceDiscoveryTimeout with those same values, so the timeout is tied to the
 * gatt that existed when the task was created.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;

class DiscoveryTimeoutTask implements Runnable {
    @Override
    public void run() {
        // Runs later to arm the service discovery timeout for this GATT.
        owner.postServiceDiscoveryTimeout(address, gatt);
    }

    final GattManager owner;
    final String address;
    final BluetoothGatt gatt;

    DiscoveryTimeoutTask(GattManager owner, String address, BluetoothGatt gatt) {
        this.owner = owner;
        this.address = address;
        this.gatt = gatt;
    }
}
