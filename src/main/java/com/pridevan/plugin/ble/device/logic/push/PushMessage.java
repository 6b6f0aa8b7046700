/*
 * A mutable holder filled through setters after construction; only the operation type comes from
 * the constructor. Fields left unset stay null or 0. toString prints every field except the data
 * bytes, so a logged message never shows the payload.
 */
package com.pridevan.plugin.ble.device.logic.push;

import com.pridevan.plugin.ble.data.IDeviceSetting;
import com.pridevan.plugin.ble.link.BtOperationType;

/**
 * One setting push on its way to a device's GATT handler: the encoded bytes, the command code
 * and the key its result is reported under.
 */
public class PushMessage {
    private BtOperationType operationType;
    private byte[] data;
    private String deviceMac;
    private int cmd;
    private String msgKey;
    private IDeviceSetting setting;

    /**
     * The operation type has no setter, so it stays fixed for the lifetime of the message.
     */
    public PushMessage(BtOperationType operationType) {
        this.operationType = operationType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    /**
     * Stays 0 until setCmd is called.
     */
    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public void setSetting(IDeviceSetting setting) {
        this.setting = setting;
    }

    @Override
    public String toString() {
        return "PushMessage{" +
                ", operationType=" + operationType +
                ", deviceMac=" + deviceMac +
                ", cmd=" + cmd +
                ", msgKey=" + msgKey +
                ", setting=" + setting +
                '}';
    }
}
