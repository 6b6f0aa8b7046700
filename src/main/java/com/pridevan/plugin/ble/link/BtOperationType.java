/*
 * Write is the only constant, so it is the only operation a push message can carry.
 */
package com.pridevan.plugin.ble.link;

/**
 * GATT operation a push message asks for.
 */
public enum BtOperationType {
    Write
}
