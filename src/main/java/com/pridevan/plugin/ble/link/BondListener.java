package com.pridevan.plugin.ble.link;

/**
 * 设备配对监听
 */
public interface BondListener {
}
