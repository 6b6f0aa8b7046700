/*
 * Adapter-state listener that passes each Bluetooth state code to its owning AHDevicePlugin, which
 * does all the interpretation.
 */
package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.link.BleBroadcastListener;

/**
 * Forwards adapter broadcast state changes to AHDevicePlugin.
 */
class BleBroadcastHandler implements BleBroadcastListener {
    @Override
    public void onBluetoothStateChanged(int state) {
        owner.analyseBluetoothStatus(state);
    }

    /**
     * Set once at construction; the handler keeps no state of its own.
     */
    final AHDevicePlugin owner;

    BleBroadcastHandler(AHDevicePlugin owner) {
        this.owner = owner;
    }
}
