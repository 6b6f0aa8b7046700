/*
 * The empty default hooks let a subclass skip progress, state and data updates without writing
 * empty overrides.
 */
package com.pridevan.plugin.ble;

/**
 * Result of one setting push. Only the final result is required; progress, state and data
 * updates are optional.
 */
public abstract class OnSettingListener {

    public abstract void onSuccess(String broadcastId);

    /**
     * errorCode is a plain int; BTErrorCode supplies these values through getCode.
     */
    public abstract void onFailure(int errorCode);

    public void onProgressUpdate(String broadcastId, int progress) {
    }

    public void onStateChanged(String broadcastId, int cmdType, int state) {
    }

    public void onDataUpdate(Object data) {
    }
}
