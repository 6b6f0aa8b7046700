package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.data.BTErrorCode;

/**
 * @className: GattPushCallback
 */
public interface GattPushCallback {

    /**
     * Push file transfer progress
     * @param deviceMac Device MAC address
     * @param key Push key
     * @param progress Push progress
     */
    void onFilePushProgressChanged(String deviceMac, String key, int progress);

    /**
     * File push status changed
     * @param deviceMac Device MAC address
     * @param key Push key
     * @param nResult Operation result
     * @param nEvent Event type
     */
    void onFilePushStateChanged(String deviceMac, String key, int nResult, int nEvent);

    /**
     * Return push setting result
     * @param deviceMac Device MAC address
     * @param type Operation type
     * @param code Result flag
     * @param errorCode Error code
     * */
    public void onSettingPushResults(String deviceMac, String type, boolean code, BTErrorCode errorCode);

    /**
     * Return response content from device
     * @param deviceMac Device MAC address
     * @param type Operation type
     * @param data Response content returned
     * */
    public void onSettingPushResponse(String deviceMac, String type, Object data);
}
