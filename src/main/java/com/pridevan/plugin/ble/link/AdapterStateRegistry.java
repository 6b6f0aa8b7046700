/*
 * Narrows incoming broadcasts down to adapter state changes and passes the new state to every
 * registered listener, in registration order.
 */
package com.pridevan.plugin.ble.link;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙开关状态广播接收器
 * <p>
 * The listeners are shared by every instance, so a listener added through register is also told
 * by the receiver that AHDevicePlugin registers with the system.
 */
public class AdapterStateRegistry extends BroadcastReceiver {
    /**
     * A copy-on-write list lets onReceive iterate while another thread registers a listener,
     * without a ConcurrentModificationException; each loop walks a snapshot.
     */
    private static final List<BleBroadcastListener> listeners = new CopyOnWriteArrayList<>();

    public AdapterStateRegistry(BleBroadcastListener listener) {
        register(listener);
    }

    public static void register(BleBroadcastListener listener) {
        // Null listeners and ones already present by equals are ignored, so building several
        // receivers with the same listener still notifies it once per broadcast.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing extra yields BluetoothAdapter.ERROR, which is passed on to listeners like any
        // other state.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        for (BleBroadcastListener listener : listeners) {
            listener.onBluetoothStateChanged(state);
        }
    }
}
