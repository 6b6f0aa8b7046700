/*
 * Runs when a connection task times out. It cancels the GATT handler the link holds, if any, then
 * logs the link's state at the highest level, and last tells the link its connection is closed.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.link.log.LogType;

/**
 * @className: TaskTimeoutRunnable
 */
class TaskTimeoutRunnable implements Runnable {
    final DeviceConnection link;

    TaskTimeoutRunnable(DeviceConnection link) {
        this.link = link;
    }

    @Override
    public void run() {
        // The log shows "NULL" for cls when no handler is attached.
        String cls = "NULL";
        if (link.gattHandler != null) {
            cls = link.gattHandler.getClass().getSimpleName();
            // Any attached handler is cancelled first. The closure notice below follows whether or
            // not one exists, whatever the failure count.
            link.gattHandler.onCancel(1);
        }
        String tips = "task timeout=[" + link.deviceMac + "], count=" + link.failureCount + ", connectMode=" + link.connectMode + ", cls=" + cls;
        link.printLogMessage(link.getSuperLogInfo(link.deviceMac, tips, LogType.Operating_Msg, null, true));
        // This is called after the log text is built, so the logged count and mode are the values
        // read before the closure notice.
        link.notifyConnectionClosed();
    }
}
