/*
 * Turns scan events into messages on BTSyncController's sync handler. A raw scan result becomes a
 * new BTDeviceInfo with the Standard protocol and Unknown device type. A found target device is
 * passed through unchanged, and both travel as MSG_SCAN_RESULTS. An empty scan sends
 * MSG_SCAN_FAILURE with no payload.
 */
package com.pridevan.plugin.ble.device.logic;

import android.os.Message;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTProtocolType;
import com.pridevan.plugin.ble.data.BTScanResults;
import com.pridevan.plugin.ble.link.DeviceListener;

/**
 * 同步扫描设备
 */
class SyncScanCallback extends DeviceListener
{
    final BTSyncController syncController;

    /**
     * 构造方法
     * @param syncController 同步任务控制实例
     */
    SyncScanCallback(BTSyncController syncController)
    {
        this.syncController = syncController;
    }

    /**
     * 有效扫描结果
     * @param result 扫描结果
     */
    @Override
    public void onScanResults(BTScanResults result)
    {
        // Results without an address are dropped, because the address is needed for both the MAC
        // and the broadcast ID.
        if (result == null || TextUtils.isEmpty(result.getAddress()))
        {
            return;
        }
        BTDeviceInfo deviceInfo = new BTDeviceInfo();
        deviceInfo.setProtocolType(BTProtocolType.Standard.toString());
        deviceInfo.setDeviceType(BTDeviceType.Unknown.getValue());
        deviceInfo.setMacAddress(result.getAddress());
        // The broadcast ID is the address with colons removed and upper-cased, for example
        // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
        deviceInfo.setBroadcastID(result.getAddress().replace(":", "").toUpperCase());
        Message message = syncController.mSyncHandler.obtainMessage();
        //连接目标设备
        message.arg1 = BTSyncController.MSG_SCAN_RESULTS;
        message.obj = deviceInfo;
        syncController.mSyncHandler.sendMessage(message);
    }

    /**
     * 需要连接的目标设备
     * @param protocol 协议
     * @param deviceInfo 设备相关信息
     */
    @Override
    public void onTargetDeviceFound(String protocol, BTDeviceInfo deviceInfo)
    {
        // A null protocol drops the event, although the protocol is not otherwise put in the
        // message.
        if(deviceInfo == null || protocol == null)
        {
            return;
        }
        final Message message = syncController.mSyncHandler.obtainMessage();
        //连接目标设备
        message.arg1 = BTSyncController.MSG_SCAN_RESULTS;
        message.obj = deviceInfo;
        syncController.mSyncHandler.sendMessage(message);
    }

    /**
     * 没有扫描到有效广播数据
     */
    @Override
    public void onNoScanResults()
    {
        //没有数据的回调
        final Message message = syncController.mSyncHandler.obtainMessage();
        // No obj is set, so the failure message carries only its arg1 code.
        message.arg1 = BTSyncController.MSG_SCAN_FAILURE;
        syncController.mSyncHandler.sendMessage(message);
    }
}
