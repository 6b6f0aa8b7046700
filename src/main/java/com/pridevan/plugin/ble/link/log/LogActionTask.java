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
	 * Actions that shouldRecord accepts go to dispatch; all others go to dispatchMessage with the
	 * same message and info.
	 */
	@Override
	public void run() {
		if (this.owner.shouldRecord(this.action)) {
			this.owner.dispatch(this.message, this.info);
		} else {
			this.owner.dispatchMessage(this.message, this.info);
		}
	}
}
