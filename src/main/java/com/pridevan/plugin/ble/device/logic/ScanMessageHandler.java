/*
 * Runs scan events on the given Looper's thread by dispatching on msg.arg1, calling back into
 * BTScanController and reading its package fields. Value 1 starts a scan, 2 stops it, 3 delivers a
 * result, 4 is a result timeout and 5 is a scan-period timeout; other values are ignored. Both
 * timeouts act only on every second scan count.
 */
package com.pridevan.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTScanResults;
import com.pridevan.plugin.ble.link.IBluetoothAdapter;
import com.pridevan.plugin.ble.link.log.LogInfo;
import com.pridevan.plugin.ble.link.log.LogType;

/**
 * 扫描消息处理类
 */
class ScanMessageHandler extends Handler
{
    final BTScanController scanController;

    /**
     * 构造函数
     * @param scanController 扫描控制类
     * @param looper 任务
     */
    public ScanMessageHandler(BTScanController scanController, Looper looper)
    {
        super(looper);
        this.scanController = scanController;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg != null)
        {
            //开始扫描
            if (msg.arg1 == 1)
            {
                scanController.handleStartScanMsg();
            }
            //停止扫描
            else if (msg.arg1 == 2)
            {
                // The controller's pending handler runnable is removed before the adapter stops
                // scanning.
                scanController.removeScanHandlerRunnable();
                IBluetoothAdapter.getInstance().stopScanning();
            }
            //扫描结果
            else if (msg.arg1 == 3)
            {
                if (msg.obj != null)
                {
                    //解析扫描结果
                    BTScanResults scanResult = (BTScanResults)msg.obj;
                    // msg.obj must be a BTScanResults whose device is non-null; name and address
                    // are copied from the device onto the result.
                    scanResult.setName(scanResult.getDevice().getName());
                    scanResult.setAddress(scanResult.getDevice().getAddress());
                    // Only the first result for an address is cached, but every result, repeated
                    // or not, is passed to parsingBleScanResults.
                    if (scanController.mScanCacheMap != null && !scanController.mScanCacheMap.containsKey(scanResult.getAddress()))
                    {
                        scanController.mScanCacheMap.put(scanResult.getAddress(), scanResult);      //缓存
                    }
                    scanController.parsingBleScanResults(scanResult);
                }
            }
            //扫描结果超时
            else if (msg.arg1 == 4)
            {
                // Runs on even positive counts only: scanCount 2 and 4 log and report, while 1, 3
                // and 0 do nothing.
                if (scanController.scanCount > 0 && scanController.scanCount % 2 == 0)    //每两次处理一次
                {
                    String msgInfo = "failed to start scan has exception...." + scanController.scanCount;
                    LogInfo logInfo = scanController.getGeneralLogInfo(null, msgInfo, LogType.Warning_Message, null, true);
                    scanController.printLogMessage(logInfo);
                    scanController.handleScanEventWithoutTargetBroadcast();
                }
            }
            //扫描周期超时
            else if (msg.arg1 == 5)
            {
                // The period timeout reports only while a sync listener is set, nothing has been
                // cached and scanning is still active.
                if (scanController.mSyncScanListener != null && scanController.mScanCacheMap.size() <= 0 && scanController.isScanWorking())
                {
                    if (scanController.scanCount > 0 && scanController.scanCount % 2 == 0)       //每两次处理一次
                    {
                        String msgInfo = "no scan response=" + scanController.scanCount + "; scanMode=" + scanController.mScanMode;
                        LogInfo logInfo = scanController.getGeneralLogInfo(null, msgInfo, LogType.Scan_Message, null, true);
                        scanController.printLogMessage(logInfo);
                        scanController.handleScanEventWithoutTargetBroadcast();
                    }
                }
            }
        }
    }
}
