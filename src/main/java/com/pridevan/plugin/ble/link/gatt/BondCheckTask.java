/*
 * Runnable that settles a pending bond check for one address on GattManager. It drops that
 * address's bondTimeouts entry. If the address still has a GATT in bondingGatts whose device is
 * not bonded, it removes that entry and starts delayed service discovery without pairing. A GATT
 * that is bonding or bonded is left in bondingGatts untouched.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogType;

class BondCheckTask implements Runnable {
    @Override
    public void run() {
        owner.bondTimeouts.remove(address);
        BluetoothGatt gatt = (BluetoothGatt) owner.bondingGatts.get(address);
        if (gatt != null) {
            BluetoothDevice device = gatt.getDevice();
            // A null device counts as BOND_NONE, so discovery still goes ahead.
            int bondState = device != null ? device.getBondState() : BluetoothDevice.BOND_NONE;
            if (bondState == BluetoothDevice.BOND_NONE) {
                owner.bondingGatts.remove(address);
                DeviceConnection worker = owner.getWorkerByGatt(gatt);
                // The worker GattManager now maps to this GATT is preferred, and the constructor's
                // connection is the fallback.
                if (worker == null) worker = connection;
                owner.log(tag, LogType.Warning_Message,
                        "bond stayed NONE, start discover (no SMP)", BleLogger.DEBUG_LEVEL_GENERAL);
                owner.discoverServicesAfterDelay(tag, gatt, worker);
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
