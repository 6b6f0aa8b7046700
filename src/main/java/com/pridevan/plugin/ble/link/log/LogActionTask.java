package com.pridevan.plugin.ble.link.log;

class LogActionTask implements Runnable {

	final BleLogManager owner;
	final LogType action;
	final String message;
	final ActionEventInfo info;

	LogActionTask(BleLogManager bleLogManager, LogType action, String message, ActionEventInfo actionEventInfo) {
		this.owner = bleLogManager;
		this.action = action;
		this.message = message;
		this.info = actionEventInfo;
	}

	/**
	 * Global actions (isGlobalEvent) go to dispatchEvent; all others go to dispatchDeviceEvent with
	 * the same message and info.
	 */
	@Override
	public void run() {
		if (BleLogManager.access$60000(this.owner, this.action)) {
			BleLogManager.access$62300(this.owner, this.message, this.info);
		} else {
			this.owner.dispatchDeviceEvent(this.message, this.info);
		}
	}
}
