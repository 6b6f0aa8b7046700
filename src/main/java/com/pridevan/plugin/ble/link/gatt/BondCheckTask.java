package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogType;

class BondCheckTask implements Runnable {
    @Override
    public void run() {
        // The timeout entry is removed first, so the same address can arm a new bond check.
        owner.bondTimeouts.remove(address);
        BluetoothGatt g = (BluetoothGatt) owner.bondingGatts.get(address);
        if (g != null) {
            BluetoothDevice nd = g.getDevice();
            int s = nd != null ? nd.getBondState() : BluetoothDevice.BOND_NONE;
            // Only a bond that stayed NONE counts as no pairing happening. Service discovery then
            // starts directly. Any other bond state leaves the pending entry in place.
            if (s == BluetoothDevice.BOND_NONE) {
                owner.bondingGatts.remove(address);
                DeviceConnection w = owner.getWorkerByGatt(g);
                // Falls back to the connection captured when this task was created if no worker
                // matches this GATT.
                if (w == null) w = connection;
                owner.log(tag, LogType.Warning_Message,
                        "bond stayed NONE, start discover (no SMP)", BleLogger.DEBUG_LEVEL_GENERAL);
                owner.discoverServicesAfterDelay(tag, g, w);
            }
        }
    }

    final GattManager owner;
    final String address;
    final DeviceConnection connection;
    final String tag;

    BondCheckTask(GattManager owner, String address, DeviceConnection connection, String tag) {
        this.owner = owner;
        this.address = address;
        this.connection = connection;
        this.tag = tag;
    }
}
