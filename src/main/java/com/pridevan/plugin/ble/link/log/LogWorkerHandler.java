/*
 * Runs on DebugLogWriter's worker looper and turns posted messages into log lines, so file writes
 * happen off the caller's thread. arg1 1 writes a Start_Record line and arg1 8 writes the given
 * event; any other code is ignored.
 */
package com.pridevan.plugin.ble.link.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LogWorkerHandler extends Handler {

    final DebugLogWriter owner;

    public LogWorkerHandler(DebugLogWriter debugLogWriter, Looper looper) {
        super(looper);
        this.owner = debugLogWriter;
    }


    @Override
    public void handleMessage(Message message) {
        if (message != null) {
            if (1 == message.arg1) {// 写入开始记录行
                Object payload = message.obj;
                // A non-string payload is logged as "#", followed by the log file path in braces.
                String deviceMac = (payload instanceof String) ? (String) payload : "#";
                // For example, payload AA:BB with file /x/a.log gives AA:BB-{/x/a.log}.
                deviceMac += "-{" + this.owner.getLogFilePath() + "}";
                ActionEventInfo recordStart = new ActionEventInfo(LogType.Start_Record, true, deviceMac, null);
                this.owner.writeLogLine(this.owner.currentFile, recordStart.toLogString(false));
            } else if (8 == message.arg1) {//添加单条
                ActionEventInfo event = (ActionEventInfo) message.obj;
                // The stopped flag persists across messages, so after Stop_Service,
                // Abnormal_Disconnect lines are written without their surrounding blank lines
                // until the next Start_Service.
                if (LogType.Start_Service == event.getEventType()) {
                    this.owner.stopped = false;
                } else if (LogType.Stop_Service == event.getEventType()) {
                    this.owner.stopped = true;
                }
                this.owner.writeLogLine(this.owner.currentFile, event.toLogString(this.owner.stopped));
            }
        }
    }

}
