/*
 * Forwards every message that arrives on the given looper to the connection's current gattHandler,
 * which is read at delivery time; while that handler is null, messages are dropped.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * @className: GattMessageHandler
 */
class GattMessageHandler extends Handler {
    final DeviceConnection link;

    public GattMessageHandler(DeviceConnection link, Looper looper) {
        super(looper);
        this.link = link;
    }

    @Override
    public void handleMessage(Message msg) {
        if (link.gattHandler != null) {
            link.gattHandler.postHandleMessage(msg);
        }
    }
}
