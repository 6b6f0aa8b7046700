/*
 * Gives every setting a unique message key for the process. It also holds the command code, model
 * and device MAC that the push path reads back.
 */
package com.pridevan.plugin.ble.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the settings the app pushes. Subclasses set cmd and encode their own bytes.
 */
public abstract class BTDeviceSyncSetting implements IDeviceSetting {
    /**
     * Shared by all subclasses, so numbers count up across types: two settings of different
     * subclasses get #1 and #2, not #1 each.
     */
    private static final AtomicLong msgSequence = new AtomicLong();

    protected int cmd;
    protected String deviceModel;
    private String deviceMac;
    /**
     * Fixed at construction, e.g. "AHCGMSetting#12", so each instance keeps one unique key.
     */
    private final String msgKey;

    public BTDeviceSyncSetting() {
        // getClass() is the runtime subclass, so the prefix names the concrete setting.
        // incrementAndGet is atomic, so instances built on different threads never share a number.
        this.msgKey = getClass().getSimpleName() + "#" + msgSequence.incrementAndGet();
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    @Override
    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    @Override
    public String getDeviceModel() {
        return deviceModel;
    }

    @Override
    public String getMsgKey() {
        return msgKey;
    }
}
