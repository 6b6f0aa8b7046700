/*
 * Fixed numeric codes for setting failures, passed as getCode() values because onFailure takes an
 * int; 0 is Success.
 */
package com.pridevan.plugin.ble.data;

/**
 * Error codes passed to OnSettingListener.onFailure.
 */
public enum BTErrorCode {
    Success(0),
    ParameterError(1),
    DeviceNotConnected(2),
    ManagerStateError(3),
    DeviceUnsupported(4);

    private int code;

    BTErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
