/*
 * Listener for adapter on/off changes that relays each state value unchanged to
 * GattManager.onBluetoothStateChanged. It holds no state besides its owner.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.link.BleBroadcastListener;

/**
 * Forwards adapter broadcast state changes to GattManager.
 */
class AdapterStateHandler implements BleBroadcastListener {
    @Override
    public void onBluetoothStateChanged(int state) {
        owner.onBluetoothStateChanged(state);
    }

    final GattManager owner;

    AdapterStateHandler(GattManager owner) {
        this.owner = owner;
    }
}
