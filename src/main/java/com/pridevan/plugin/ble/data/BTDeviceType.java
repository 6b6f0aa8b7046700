/*
 * Maps numeric device-type codes to named kinds of health measuring device.
 */
package com.pridevan.plugin.ble.data;

public enum BTDeviceType {

    Unknown(0x0),
    Thermometer(0x1),
    Oximeter(0x2),
    BloodPressureMeter(0x3),
    DigitalThermometer(0x4),
    BloodGlucoseMeter(0x05),
    PeakMeter(0x06);

    private BTDeviceType(int value) {
        this.value = value;
    }

    private int value;

    /**
     * Scans values() in order and returns the first match, so 3 gives BloodPressureMeter and an
     * unlisted code such as 9 gives Unknown.
     */
    public static BTDeviceType getDeviceType(int val) {
        BTDeviceType type = BTDeviceType.Unknown;
        for (BTDeviceType t : BTDeviceType.values()) {
            if (val == t.getValue()) {
                type = t;
                break;
            }
        }
        return type;
    }

    public int getValue() {
        return value;
    }
}
