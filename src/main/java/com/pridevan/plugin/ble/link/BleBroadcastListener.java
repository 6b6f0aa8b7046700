package com.pridevan.plugin.ble.link;

/**
 * 蓝牙开关状态变化监听
 */
public interface BleBroadcastListener {

    /**
     * @param state BluetoothAdapter 的状态值，例如 STATE_OFF、STATE_ON
     */
    void onBluetoothStateChanged(int state);
}
