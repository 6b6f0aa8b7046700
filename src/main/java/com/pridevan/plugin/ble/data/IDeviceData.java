/*
 * Base for decoded device results: subclasses fill cmd, srcData, utc and measureTime, while the
 * broadcast ID is set from outside.
 */
package com.pridevan.plugin.ble.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parent of every decoded device result. utc is in seconds since the epoch.
 */
public abstract class IDeviceData {
    protected int cmd;
    protected byte[] srcData;
    protected long utc;
    protected String measureTime;
    private String broadcastId;

    /**
     * Local wall time of a utc in seconds, e.g. "2026-01-02 03:04:05".
     */
    public static String formatUtc(long utc) {
        // Seconds are scaled to milliseconds for Date, and the pattern uses the default time zone;
        // a utc of 0 gives the epoch in local time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(utc * 1000L));
    }

    protected int toUnsignedInt(byte value) {
        // Masks off sign extension: a byte of -1 gives 255.
        return value & 0xFF;
    }

    protected int toUnsignedInt(short value) {
        // Same for shorts: a short of -1 gives 65535.
        return value & 0xFFFF;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] getSrcData() {
        return srcData;
    }

    public long getUtc() {
        return utc;
    }
}
