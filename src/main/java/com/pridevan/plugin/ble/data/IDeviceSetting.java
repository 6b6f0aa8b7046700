/*
 * Contract for a setting that can be pushed: it encodes its own command bytes, reports its command
 * and model, and takes a device MAC.
 */
package com.pridevan.plugin.ble.data;

/**
 * A command that can be pushed to a connected device.
 */
public interface IDeviceSetting {
    byte[] encodeCmdBytes();

    int getCmd();

    void setDeviceMac(String deviceMac);

    String getDeviceModel();

    /**
     * Key that ties the push to its listener and response; unique per setting.
     */
    String getMsgKey();
}
