package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.link.BleBroadcastListener;

/**
 * Forwards adapter broadcast state changes to GattManager.
 */
class RetryListener implements BleBroadcastListener {
    @Override
    public void onRetry(int state) {
        GattManager.dispatchBluetoothState(owner, state);
    }

    final GattManager owner;

    RetryListener(GattManager owner) {
        this.owner = owner;
    }
}
