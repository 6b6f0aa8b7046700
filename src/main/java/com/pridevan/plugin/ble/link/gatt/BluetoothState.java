package com.pridevan.plugin.ble.link.gatt;

/**
 *	Bluetooth Adapter session state.
 */
public enum BluetoothState {
	/**
	 * Unknown bluetooth state
	 */
	Unknown(240),
	TurningOffWithCode(241),
	StateOffWithCode(242),
	/**
	 * StageOff, turning Bluetooth off
	 */
	TurningOff(243),
	/**
	 * StageOff, Bluetooth off
	 */
	StateOff(244),
	/**
	 * StageOn, turning Bluetooth on.
	 */
	TurningOnWithCode(245),
	StateOnWithCode(246),
	TurningOn(247),
	/**
	 * StageOn, Bluetooth on.
	 */
	StateOn(248);
	/**
	 * Assigned per constant, from 240 for Unknown rising by one to 248 for StateOn in declaration
	 * order.
	 */
	private int code;

	BluetoothState(int code) {
		this.code = code;
	}

}
