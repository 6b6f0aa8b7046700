/*
 * Decodes a status payload from the glucose monitor into fields, choosing the layout by length.
 * Payloads longer than 7 bytes use the long layout, which adds start time and init time to the
 * common fields. That layout also carries history and raw counts when at least 18 bytes are
 * present. Shorter payloads hold just battery, version, magnetic state and interval. runtime,
 * secretKey, bindState and errorCode are never read from the bytes and change only through their
 * setters.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHCGMStatus extends IDeviceData {


    //1
    private int battery;
    /**
     * Two bytes in the long layout but a single byte in the short layout.
     */
    private int interval;
    //1
    private int magneticState;
    //4
    private long startTime;
    //2
    private int initTime;
    /**
     * Never set by the constructor, so it stays 0 unless setRuntime is called.
     */
    private int runtime;
    //2
    private int historySize;
    //2
    private int rawSize;
    //是否是新版本
    private boolean isNewVersion;
    private String secretKey;
    private int bindState;
    private int errorCode;
    //固件版本
    private String version;

    /**
     * The raw bytes are kept in srcData even when null or empty. Such input returns early, leaving
     * every number 0, isNewVersion false and version null.
     */
    public AHCGMStatus(byte[] bytes) {
        this.srcData = bytes;
        if (bytes == null || bytes.length == 0) {
            return;
        }
        isNewVersion = false;
        // The long layout reads 14 fixed bytes, so a payload of 8 to 13 bytes throws
        // BufferUnderflowException out of the constructor.
        if (bytes.length > 7) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            // Read with getInt, so a value with its top bit set is negative before widening to
            // long.
            startTime = byteBuffer.getInt();
            // These three bytes are read only to move the buffer past them; their values are
            // discarded.
            this.toUnsignedInt(byteBuffer.get());
            this.toUnsignedInt(byteBuffer.get());
            this.toUnsignedInt(byteBuffer.get());
            initTime = this.toUnsignedInt(byteBuffer.getShort());
            interval = this.toUnsignedInt(byteBuffer.getShort());
            battery = this.toUnsignedInt(byteBuffer.get());
            int ver = this.toUnsignedInt(byteBuffer.get());
            // Splits the version byte into decimal digits, e.g. 123 gives "1.2.3" and 5 gives
            // "0.0.5".
            version = String.format("%d.%d.%d", ver / 100, (ver / 10) % 10, ver % 10);//版本号
            magneticState = this.toUnsignedInt(byteBuffer.get());//干扰状态
            // Four more bytes after the fixed 14 (a length of at least 18) mark the newer format
            // and carry both counts; otherwise the counts stay 0.
            if (byteBuffer.position() + 4 <= bytes.length) {
                isNewVersion = true;
                historySize = this.toUnsignedInt(byteBuffer.getShort()); //历史数据个数
                rawSize = this.toUnsignedInt(byteBuffer.getShort()); //原始数据个数
            }
        } else { //老版本
            // Only the first four bytes are read, so lengths 4 to 7 parse and 1 to 3 throw
            // BufferUnderflowException. startTime and initTime stay 0 here.
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            battery = this.toUnsignedInt(byteBuffer.get());
            int ver = this.toUnsignedInt(byteBuffer.get());
            version = String.format("%d.%d.%d", ver / 100, (ver / 10) % 10, ver % 10);//版本号
            magneticState = this.toUnsignedInt(byteBuffer.get());//干扰状态
            interval = this.toUnsignedInt(byteBuffer.get());
        }
    }

    public int getBattery() {
        return battery;
    }

    public int getInterval() {
        return interval;
    }

    public int getMagneticState() {
        return magneticState;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getInitTime() {
        return initTime;
    }

    public int getRuntime() {
        return runtime;
    }

    public int getHistorySize() {
        return historySize;
    }

    public int getRawSize() {
        return rawSize;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setMagneticState(int magneticState) {
        this.magneticState = magneticState;
    }


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setInitTime(int initTime) {
        this.initTime = initTime;
    }

    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public void setRawSize(int rawSize) {
        this.rawSize = rawSize;
    }

    public boolean isNewVersion() {
        return isNewVersion;
    }

    public void setNewVersion(boolean newVersion) {
        isNewVersion = newVersion;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public int getBindState() {
        return bindState;
    }

    public void setBindState(int bindState) {
        this.bindState = bindState;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "AHCGMStatus{" +
                ", battery=" + battery +
                ", interval=" + interval +
                ", magneticState=" + magneticState +
                ", startTime=" + startTime +
                ", initTime=" + initTime +
                ", runtime=" + runtime +
                ", historySize=" + historySize +
                ", rawSize=" + rawSize +
                ", isNewVersion=" + isNewVersion +
                ", secretKey=" + secretKey +
                ", bindState=" + bindState +
                ", errorCode=" + errorCode +
                ", version='" + version + '\'' +
                '}';
    }
}
