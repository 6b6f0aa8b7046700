/*
 * The timeout action that GattController posts once per started event and cancels on remove or
 * clear, so it runs only when a started event got no finishing callback in time. It reads the
 * controller's fields directly and changes neither the queue nor currentEvent; what follows a
 * timeout is up to the listener's onPacket.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.link.log.LogType;

class GattEventTimeoutRunnable implements Runnable {

    final GattController owner;

    GattEventTimeoutRunnable(GattController gattController) {
        this.owner = gattController;
    }

    /**
     * Does nothing if the queue is empty or the listener or current event is null; otherwise logs
     * a warning and passes the current event back to onPacket.
     */
    @Override
    public void run() {
        // 事件超时：记录警告日志，并将当前事件交回监听器处理
        if (this.owner.eventQueue != null && this.owner.eventQueue.size() != 0 && this.owner.gattListener != null
                && this.owner.currentEvent != null) {
            String message = "this event timeout >> " + this.owner.currentEvent.toString();
            this.owner.printLogMessage(
                    this.owner.getGeneralLogInfo(this.owner.macAddress, message, LogType.Warning_Message, null, true));
            this.owner.gattListener.onPacket(this.owner.currentEvent);
        }
    }
}
