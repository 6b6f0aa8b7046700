/*
 * Reasons why a connection ended, each stored with a fixed numeric code.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * 蓝牙断开连接原因
 */
public enum DisconnectReason {
    /**
     * 未知原因
     */
    Unknown(0),

    /**
     * 异常断开
     */
    Abnormal(1),

    /**
     * 取消连接
     */
    Cancel(2),

    /**
     * 主动请求:退出
     */
    Request(3),

    /**
     * 关闭断开
     */
    Close(4);

    private int value;

    private DisconnectReason(int value) {
        this.value = value;
    }
}
