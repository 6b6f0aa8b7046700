/*
 * Runnable that, when run, logs and asks GattManager to connect its currentDevice, and does
 * nothing when currentDevice is null.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogType;

class ConnectRequestTask implements Runnable {
    @Override
    public void run() {
        if (owner.currentDevice == null) {
            return;
        }
        // The log records the address and GattManager's connection interval as they are when the
        // connect is issued.
        String msg = "#sendConnectRequest.Delay=" + owner.currentDevice.getDeviceAddress() + "; interval=" + owner.getConnectionInterval();
        owner.log(owner.currentDevice.getDeviceAddress(), LogType.Operating_Msg, msg, BleLogger.DEBUG_LEVEL_SUPREME);
        owner.connectDevice(owner.currentDevice);
    }

    final GattManager owner;

    ConnectRequestTask(GattManager owner) {
        this.owner = owner;
    }
}
