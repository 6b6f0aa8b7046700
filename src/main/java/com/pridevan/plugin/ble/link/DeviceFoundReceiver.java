package com.pridevan.plugin.ble.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards discovery and bond broadcasts to IBluetoothAdapter.
 */
class DeviceFoundReceiver extends BroadcastReceiver {
    final IBluetoothAdapter owner;

    DeviceFoundReceiver(IBluetoothAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.handleDeviceFound(intent);
    }
}
