/*
 * Runnable that asks the shared IBluetoothAdapter to stop Bluetooth discovery when run.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.link.IBluetoothAdapter;

class StopDiscoveryTask implements Runnable {
    @Override
    public void run() {
        IBluetoothAdapter.getInstance().stopBluetoothDiscovery();
    }

    final GattManager owner;

    StopDiscoveryTask(GattManager owner) {
        this.owner = owner;
    }
}
