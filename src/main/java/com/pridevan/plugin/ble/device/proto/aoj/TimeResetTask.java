/*
 * Checks the worker's last time-sync response when run. If its response-code flag is false, it
 * logs a warning and pushes a fresh SyncTime command through the worker. It reads the worker's
 * fields directly from within the package.
 */
package com.pridevan.plugin.ble.device.proto.aoj;

import com.pridevan.plugin.ble.data.cgm.AHCGMCmd;
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting;
import com.pridevan.plugin.ble.link.log.LogType;

class TimeResetTask implements Runnable
{
	final AojCgmWorker worker;
    TimeResetTask(AojCgmWorker worker)
    {
    	this.worker = worker; 
	}
	
	@Override
	public void run() {
	    // When isRespCode is true nothing happens; timeResp must be non-null by the time the task
	    // runs.
	    if(!worker.timeResp.isRespCode()) {
			final String msg = "#TimeReset >>"+worker.timeResp.toString();
	    	worker.printLogMessage( worker.getGeneralLogInfo(worker.mDeviceAddress, msg, LogType.Warning_Message, null, true));
            final AHCGMSetting syncTimeSetting = new AHCGMSetting(AHCGMCmd.SyncTime);
	    	worker.pushCmd(syncTimeSetting.getCmd(), syncTimeSetting.encodeCmdBytes(), syncTimeSetting.getMsgKey());
	    }
	}
}
