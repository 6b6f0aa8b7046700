/*
 * Holds an immutable operation type plus target service and characteristic, and two mutable fields
 * used only by some types: packet for writes and mtu for MTU requests. MTU requests and ReadDone
 * markers are built with null UUIDs. No equals is defined, so removal from the event queue matches
 * events by identity.
 */
package com.pridevan.plugin.ble.link.gatt;

import java.util.UUID;

/**
 * Gatt操作事件：操作类型、服务和特征，写入时附带数据包
 */
public class GattEvent {

    private final GattOpType opType;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;

    /**
     * 写入的数据包
     */
    GattPacket packet;

    /**
     * 请求的MTU
     */
    int mtu;

    GattEvent(GattOpType opType, UUID serviceUuid, UUID characteristicUuid) {
        this.opType = opType;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public GattOpType getOpType() {
        return opType;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    @Override
    public String toString() {
        return "GattEvent{" +
                "opType=" + opType +
                ", service=" + serviceUuid +
                ", characteristic=" + characteristicUuid +
                ", mtu=" + mtu +
                ", packet=" + packet +
                '}';
    }
}
