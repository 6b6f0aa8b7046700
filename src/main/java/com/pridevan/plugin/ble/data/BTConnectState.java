/*
 * Maps connection states to integer status codes, and codes back to states.
 */
package com.pridevan.plugin.ble.data;

/**
 * Connection state reported to the app. The status values follow ConnectState's codes; 4 has no
 * ConnectState and is used for ConnectFailure.
 */
public enum BTConnectState {
    Unknown(0),
    Connecting(1),
    GattConnected(2),
    ConnectSuccess(3),
    ConnectFailure(4),
    Disconnect(5);

    private int status;

    BTConnectState(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * An unmatched code returns Unknown, never null.
     */
    public static BTConnectState getConnectionStatus(int status) {
        // Linear search over the six constants. For example, 3 gives ConnectSuccess, while 7 or a
        // negative code falls through to Unknown.
        for (BTConnectState state : BTConnectState.values()) {
            if (state.getStatus() == status) {
                return state;
            }
        }
        return BTConnectState.Unknown;
    }
}
