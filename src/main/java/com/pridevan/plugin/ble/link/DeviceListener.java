package com.pridevan.plugin.ble.link;

import android.bluetooth.BluetoothDevice;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTScanResults;

/**
 * 扫描与搜索结果回调，子类只需重写关心的方法
 */
public abstract class DeviceListener {

    /**
     * 蓝牙扫描到的原始结果
     */
    public void onScanResult(BTScanResults result) {
    }

    /**
     * 经典蓝牙搜索到的设备
     */
    public void onDeviceFound(BluetoothDevice device) {
    }

    /**
     * 有效扫描结果
     */
    public void onScanResults(BTScanResults result) {
    }

    /**
     * 需要连接的目标设备
     */
    public void onTargetDeviceFound(String protocol, BTDeviceInfo deviceInfo) {
    }

    /**
     * 没有扫描到有效广播数据
     */
    public void onNoScanResults() {
    }
}
