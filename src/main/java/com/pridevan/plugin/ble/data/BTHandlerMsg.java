/*
 * Mutable holder filled through setters. It pairs a device address with either a payload or a
 * connection state, and toString prints all three.
 */
package com.pridevan.plugin.ble.data;

/**
 * Carries a device address with its state or data through the sync handler.
 */
public class BTHandlerMsg {
    private String macAddress;
    /**
     * Untyped payload; a reader casts it to whatever type the sender stored.
     */
    private Object data;
    private BTConnectState connectState;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setConnectState(BTConnectState connectState) {
        this.connectState = connectState;
    }

    @Override
    public String toString() {
        return "BTHandlerMsg{" +
                ", macAddress=" + macAddress +
                ", connectState=" + connectState +
                ", data=" + data +
                '}';
    }
}
