/*
 * Does no filtering of its own: every intent it gets, even null, goes straight to
 * IBluetoothAdapter.handleBluetoothBroadcast, so choosing which actions matter happens there or in
 * the filter used to register it.
 */
package com.pridevan.plugin.ble.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards discovery and bond broadcasts to IBluetoothAdapter.
 */
class BluetoothBroadcastReceiver extends BroadcastReceiver {
    final IBluetoothAdapter owner;

    BluetoothBroadcastReceiver(IBluetoothAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.handleBluetoothBroadcast(intent);
    }
}
