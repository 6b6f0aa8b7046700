/*
 * Decodes one glucose reading from a big-endian device payload, choosing the byte layout by
 * response command. Latest and sync responses carry their own UTC value. Sampling responses carry
 * an offset, counted in steps of 15, that is added to a base time supplied by the caller
 * (AHCGMSampling does this). Short sync or sampling payloads leave value and index at zero so that
 * isSyncEndPacket can mark the end of a transfer. Any other command leaves every decoded field at
 * its default.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHBloodSugarData extends IDeviceData {
    private int srcValue;
    private double value;
    private double temperature;
    private boolean historyMarker;
    private int index;
    private int battery;
    private double weSignal;
    private double ceSignal;
    private double reSignal;
    private int offset;

    /**
     * Each branch reads its fields in buffer order, so the order of the statements below is the
     * wire layout; a latest-data payload too short for its reads makes a get call throw out of the
     * constructor.
     */
    public AHBloodSugarData(AHCGMCmd cmd, byte[] srcData, long baseUtc,int offset) {
        this.cmd = cmd.getValue();
        this.srcData = srcData;
        if(srcData!=null&&srcData.length>0){
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            if(this.cmd==AHCGMCmd.LatestDataResp.getValue()){
                historyMarker=false;
                utc=buffer.getInt();
                this.measureTime=IDeviceData.formatUtc(utc);
                System.err.println("utc >>"+utc+"; utcStr="+measureTime);
                // The raw value is in tenths: a raw 365 becomes 36.5.
                temperature = HexUtils.toSignedShort(buffer.getShort())*0.1;
                // These 4 bytes are float bits, not an integer count; toScaledFloat with scale 1
                // and offset 0 only reinterprets them.
                srcValue =buffer.getInt();
                value= toScaledFloat(srcValue,1,0);
                //三通道信号强度
                weSignal = toUnsignedInt(buffer.getShort())*0.0001;
                // Signals arrive in we, re, ce order, and each is a 2-byte raw count times 0.0001,
                // so a raw 12345 gives 1.2345.
                reSignal = toUnsignedInt(buffer.getShort())*0.0001;
                ceSignal = toUnsignedInt(buffer.getShort())*0.0001;
            }else if(this.cmd==AHCGMCmd.SyncDataResp.getValue()){
                System.err.println("CMD >>"+srcData.length+"; byte >>"+HexUtils.toHexString(srcData));
                historyMarker=true;
                // Same layout as latest data. A payload shorter than 13 bytes is the end-of-sync
                // marker: index and value become 0, which isSyncEndPacket tests. A 13 to 15 byte
                // record (plain history records are 14) lacks the last signals, which stay 0.
                if(srcData.length>=13){
                    utc=buffer.getInt();
                    this.measureTime=IDeviceData.formatUtc(this.utc);
                    temperature = toUnsignedInt(buffer.getShort())*0.1;
                    srcValue =buffer.getInt();
                    value= toScaledFloat(srcValue,1,0);
                    //三通道信号强度
                    weSignal = toUnsignedInt(buffer.getShort())*0.0001;
                    reSignal = buffer.remaining()>=2 ? toUnsignedInt(buffer.getShort())*0.0001 : 0;
                    ceSignal = buffer.remaining()>=2 ? toUnsignedInt(buffer.getShort())*0.0001 : 0;
                }else{
                    this.index=0;
                    this.value=0;
                }
            }else if(this.cmd==AHCGMCmd.IndexSamplingDataResp.getValue()||this.cmd==AHCGMCmd.SamplingDataResp.getValue()){
                // When parsing succeeds, parseSamplingData replaces this 15 with the offset read
                // from the record; a short payload keeps it.
                this.offset=15;
                this.historyMarker=true;
                // A full sampling record is 16 bytes: 2 for temperature, 4 for the float value, 2
                // for offset, 2 for battery and three 2-byte signals.
                if(srcData.length>=16){
                    parseSamplingData(srcData,baseUtc,offset);
                }else{
                    this.index=0;
                    this.value=0;
                }
            }

        }
    }
    /**
     * Errors are caught and printed, so a failure partway through keeps the fields already read
     * and leaves defaults for the rest.
     */
    private void parseSamplingData(byte[] data,long baseUtc,int offset){
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            temperature = HexUtils.toSignedShort(buffer.getShort())*0.1;
            srcValue =buffer.getInt();
            value= toScaledFloat(srcValue,1,0);
            this.offset =toUnsignedInt(buffer.getShort());
            // The timestamp is base plus offset times 15; for example, baseUtc 1000 and offset 4
            // give utc 1060, which is then formatted into measureTime.
            utc=baseUtc+this.offset*15;
            this.measureTime=IDeviceData.formatUtc(this.utc);
            this.battery = toUnsignedInt(buffer.getShort());
            //三通道信号强度
            weSignal = toUnsignedInt(buffer.getShort())*0.0001;
            reSignal = toUnsignedInt(buffer.getShort())*0.0001;
            ceSignal = toUnsignedInt(buffer.getShort())*0.0001;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public int getBattery() {
        return battery;
    }

    public double getCeSignal() {
        return ceSignal;
    }

    public int getIndex() {
        return index;
    }

    public int getOffset() {
        return offset;
    }

    public double getReSignal() {
        return reSignal;
    }

    public int getSrcValue() {
        return srcValue;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getValue() {
        return value;
    }

    public double getWeSignal() {
        return weSignal;
    }

    public boolean isHistoryMarker() {
        return historyMarker;
    }

    /**
     * True for the zeroed end markers made by the short-payload branches. No parsing branch sets
     * index to anything but 0, so a history record whose float value is exactly 0.0 also matches.
     */
    public boolean isSyncEndPacket() {
        return historyMarker&&this.index==0&&this.value==0d;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setCeSignal(double ceSignal) {
        this.ceSignal = ceSignal;
    }

    public void setHistoryMarker(boolean historyMarker) {
        this.historyMarker = historyMarker;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setReSignal(double reSignal) {
        this.reSignal = reSignal;
    }

    public void setSrcValue(int srcValue) {
        this.srcValue = srcValue;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setWeSignal(double weSignal) {
        this.weSignal = weSignal;
    }

    @Override
    public String toString() {
        return "AHBloodSugarData{" +
                ", srcValue=" + srcValue +
                ", value=" + value +
                ", temperature=" + temperature +
                ", historyMarker=" + historyMarker +
                ", index=" + index +
                ", battery=" + battery +
                ", weSignal=" + weSignal +
                ", ceSignal=" + ceSignal +
                ", reSignal=" + reSignal +
                ", offset=" + offset +
                ", utc=" + utc +
                ", measureTime=" + measureTime +
                '}';
    }
    // Reads the int bits as a float, then applies scale and offset
    public double toScaledFloat(int intValue, int scale, int offset){
        // For example, bits 0x40A00000 give 5.0f, so toScaledFloat(0x40A00000, 1, 0) returns 5.0.
        return  Float.intBitsToFloat(intValue)*scale + offset;
    }
}
