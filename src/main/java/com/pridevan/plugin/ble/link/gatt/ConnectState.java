/*
 * Connection states, each with a numeric code, and a lookup from code back to state.
 */
package com.pridevan.plugin.ble.link.gatt;

public enum ConnectState {
    /**
     * 默认状态
     */
    Unknown(0),

    /**
     * 连接中
     */
    Connecting(1),

    /**
     * gatt Connecting
     */
    ConnectGatt(2),

    /**
     * 连接成功
     */
    ConnectSuccess(3),

    /**
     * 断开连接
     */
    Disconnected(5);

    private int value;

    private ConnectState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }


    /**
     * Linear scan of values(), so any code without a state, such as 4 or -1, yields Unknown.
     */
    public static ConnectState fromValue(int val) {
        for (ConnectState state : ConnectState.values()) {
            if (state.getValue() == val) {
                return state;
            }
        }
        return ConnectState.Unknown;
    }
}
