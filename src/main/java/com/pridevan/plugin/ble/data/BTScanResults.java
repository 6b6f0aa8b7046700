/*
 * Mutable holder for one scan hit, read by BTScanController.parsingBleScanResults. There the
 * address becomes the last-seen key and the source of the broadcast ID. An empty name falls back
 * to localName, and scanRecord supplies the manufacturer data.
 */
package com.pridevan.plugin.ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * One raw scan result as the adapter reports it.
 */
public class BTScanResults {
    private String name;
    private String address;
    private BluetoothDevice device;
    private int rssi;
    /**
     * Raw advertising bytes. The setter stores the caller's array itself, so later changes to that
     * array show here.
     */
    private byte[] scanRecord;
    private String localName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }
}
