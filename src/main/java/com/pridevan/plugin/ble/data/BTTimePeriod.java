/*
 * Enum with only an UNKNOWN value and no codes or behavior.
 */
package com.pridevan.plugin.ble.data;

public enum BTTimePeriod {
    UNKNOWN
}
