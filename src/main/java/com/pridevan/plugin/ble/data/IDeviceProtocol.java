/*
 * Links a GATT service UUID to a protocol type, a device type and the IBGattHandler subclass that
 * goes with them; it is a plain mutable holder that does no lookup or validation itself.
 */
package com.pridevan.plugin.ble.data;

import com.pridevan.plugin.ble.link.gatt.IBGattHandler;

import java.util.UUID;

public class IDeviceProtocol {
    private UUID service;
    private BTProtocolType protocol;
    private BTDeviceType deviceType;
    /**
     * Stored as a Class rather than an instance, so whoever reads it has to create the handler;
     * toString leaves this field out.
     */
    private Class<? extends IBGattHandler> worker;

    @Override
    public String toString() {
        return "IDeviceProtocol{" +
                ", service=" + service +
                ", protocol=" + protocol +
                ", deviceType=" + deviceType +
                '}';
    }

    public BTDeviceType getDeviceType() {
        return deviceType;
    }

    public BTProtocolType getProtocol() {
        return protocol;
    }

    public UUID getService() {
        return service;
    }

    public Class<? extends IBGattHandler> getWorker() {
        return worker;
    }

    public void setDeviceType(BTDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setProtocol(BTProtocolType protocol) {
        this.protocol = protocol;
    }

    public void setService(UUID service) {
        this.service = service;
    }

    public void setWorker(Class<? extends IBGattHandler> worker) {
        this.worker = worker;
    }
}
