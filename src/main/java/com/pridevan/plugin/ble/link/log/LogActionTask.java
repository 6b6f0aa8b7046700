package com.pridevan.plugin.ble.link.log;

class LogActionTask implements Runnable {

	final BleLogManager owner;
	final LogType action;
	final String mac;
	final ActionEventInfo info;

	LogActionTask(BleLogManager bleLogManager, LogType action, String mac, ActionEventInfo actionEventInfo) {
		this.owner = bleLogManager;
		this.action = action;
		this.mac = mac;
		this.info = actionEventInfo;
	}

	/**
	 * Global actions (isGlobalEvent) go to dispatchEvent; all others go to dispatchDeviceEvent with
	 * the same mac and info.
	 */
	@Override
	public void run() {
		if (this.owner.isGlobalEvent(this.action)) {
			this.owner.dispatchEvent(this.mac, this.info);
		} else {
			this.owner.dispatchDeviceEvent(this.mac, this.info);
		}
	}
}
