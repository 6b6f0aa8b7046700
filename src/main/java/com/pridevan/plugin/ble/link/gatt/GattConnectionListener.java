package com.pridevan.plugin.ble.link.gatt;

/**
 * Gatt处理者向所属连接回调的事件
 */
public interface GattConnectionListener extends GattPushCallback {

    /**
     * 连接状态改变
     */
    void changeState(String address, ConnectState state);

    /**
     * 设备数据回调
     */
    void invokeCallback(Object callbackData);
}
