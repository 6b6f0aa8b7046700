package com.pridevan.plugin.ble.link;

import android.bluetooth.BluetoothGatt;

/**
 * IBluetoothAdapter 处理 gatt 连接与关闭请求后的结果通知
 */
public interface ConnectionListener {

    /**
     * 连接请求的结果，gatt 为 null 表示未能创建 gatt 对象
     */
    void onConnectNotify(String deviceAddress, BluetoothGatt gatt, boolean connecting);

    /**
     * gatt 已关闭
     */
    void onDeviceClosed(String deviceAddr, boolean gattConnected);
}
