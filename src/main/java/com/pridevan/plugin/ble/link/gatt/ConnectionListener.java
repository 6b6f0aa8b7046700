package com.pridevan.plugin.ble.link.gatt;

/**
 * worker设备连接相关状态事件
 */
public interface ConnectionListener {

    /**
     * 连接关闭且不再重连时通知
     */
    void onConnectionClosed(String deviceMac,
                            DeviceConnection connection);

    /**
     * 通知外部蓝牙状态改变
     */
    void onStateChanged(String deviceMac,
                        ConnectState newState, DeviceConnection connection);

    /**
     * 外部Plugin Gatt连接后的数据
     */
    void onCallbackData(String deviceMac, DeviceConnection connection, Object data);
}
