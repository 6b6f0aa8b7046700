/*
 * Receives raw scan results as a DeviceListener and hands each one to the scan controller's
 * handler. Result processing therefore runs on that handler's thread rather than in the caller of
 * onScanResult.
 */
package com.pridevan.plugin.ble.device.logic;

import android.os.Message;

import com.pridevan.plugin.ble.data.BTScanResults;
import com.pridevan.plugin.ble.link.DeviceListener;

/**
 * 蓝牙扫描结果回调，转交扫描消息处理类
 */
class ScanResultsCallback extends DeviceListener
{
    final BTScanController scanController;

    /**
     * 构造方法
     * @param scanController 扫描对象
     */
    ScanResultsCallback(BTScanController scanController)
    {
        this.scanController = scanController;
    }

    @Override
    public void onScanResult(BTScanResults result)
    {
        // obtainMessage takes a pooled Message already targeted at mScanHandler, so sendMessage
        // needs no handler argument.
        final Message message = scanController.mScanHandler.obtainMessage();
        // 3 is the scan-result code handled by ScanMessageHandler.
        message.arg1 = 3;
        message.obj = result;
        scanController.mScanHandler.sendMessage(message);
    }
}
