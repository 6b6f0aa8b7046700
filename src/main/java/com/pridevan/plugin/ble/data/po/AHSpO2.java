package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * A pulse oximeter result. No packet decodes to it yet; the app only tests for the type.
 */
public class AHSpO2 extends IDeviceData {
}
