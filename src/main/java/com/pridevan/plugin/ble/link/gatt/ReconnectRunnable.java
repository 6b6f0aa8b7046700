/*
 * Makes one reconnect decision for a DeviceConnection. If canReconnect allows another try at the
 * current failureCount, it logs the attempt and asks GattManager to connect the same MAC again.
 * Otherwise it cancels the handler with code 1 and reports the connection as closed.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.link.log.LogType;

/**
 * @className: ReconnectRunnable
 */
class ReconnectRunnable implements Runnable {
    final DeviceConnection link;

    ReconnectRunnable(DeviceConnection link) {
        this.link = link;
    }

    @Override
    public void run() {
        // Placeholder class name for the log line when there is no handler.
        String cls = "NULL";
        if (link.gattHandler != null) {
            cls = link.gattHandler.getClass().getSimpleName();
        }

        if (!link.canReconnect(link.failureCount, "taskRunnable")) {
            if (link.gattHandler != null) {
                link.gattHandler.onCancel(1);
            }
            link.notifyConnectionClosed();
        } else {
            String tips = "reconnect device=[" + link.deviceMac + "], count=" + link.failureCount + ", cls=" + cls;
            link.printLogMessage(link.getSuperLogInfo(link.deviceMac, tips, LogType.Operating_Msg, null, true));
            GattManager.getInstance().requestConnect(link.deviceMac, link);
        }
    }
}
