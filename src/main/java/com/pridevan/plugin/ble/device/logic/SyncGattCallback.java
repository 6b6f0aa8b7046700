package com.pridevan.plugin.ble.device.logic;

import android.os.Message;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTHandlerMsg;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.gatt.ConnectionListener;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.log.LogInfo;
import com.pridevan.plugin.ble.link.log.LogType;

/**
 * 同步连接设备回调函数
 */
class SyncGattCallback implements ConnectionListener
{
    final BTSyncController syncController;

    /**
     * 构造方法
     * @param syncController 同步任务控制实例
     */
    SyncGattCallback(BTSyncController syncController)
    {
        this.syncController = syncController;
    }

    /**
     * 连接状态改变
     * @param broadcastID 设备广播ID
     * @param state 连接状态
     * @param deviceClient DeviceConnection
     */
    @Override
    public void onStateChanged(String broadcastID, ConnectState state, DeviceConnection deviceClient)
    {
        // state must not be null. The controller is notified right away, and the handler is then
        // told through MSG_CONNECTION_STATUS.
        BTConnectState connectState = BTConnectState.getConnectionStatus(state.getValue());
        syncController.callbackDeviceConnectState(broadcastID, connectState);

        final BTHandlerMsg msg = new BTHandlerMsg();
        msg.setConnectState(connectState);
        // The broadcast ID travels in the MAC address field.
        msg.setMacAddress(broadcastID);
        final Message message = syncController.mSyncHandler.obtainMessage();
        message.arg1 = BTSyncController.MSG_CONNECTION_STATUS;
        message.obj = msg;
        syncController.mSyncHandler.sendMessage(message);
    }

    /**
     * 重连取消
     * @param broadcastID 设备广播ID
     * @param deviceClient DeviceConnection
     */
    @Override
    public void onConnectionClosed(String broadcastID, DeviceConnection deviceClient)
    {
        String msgInfo = "onReconnectCancel=" + broadcastID;
        LogInfo logInfo = syncController.getGeneralLogInfo(broadcastID, msgInfo, LogType.Warning_Message,
                null, true);
        syncController.printLogMessage(logInfo);
        //移除扫描缓存与连接，重新同步
        BTScanController.getInstance().removeScanCaching(broadcastID);
        GattClientManager.getInstance().removeClient(broadcastID);
        syncController.restartDataSync(true);
    }

    /**
     * 回调数据,可以是设备信息，也可以是测量数据
     * @param broadcastID 设备广播ID
     * @param client  DeviceConnection
     * @param data 回调数据
     */
    @Override
    public void onCallbackData(String broadcastID, DeviceConnection client, Object data)
    {
        // Device info goes out as MSG_CALL_BACK_DEVICE_INFO unwrapped. Measurement data goes out as
        // MSG_MEASURE_DATA_DEVICE, wrapped with the broadcast ID. Null and other types are dropped.
        if(data == null )
        {
            return;
        }
        if(data instanceof BTDeviceInfo)
        {
            final BTDeviceInfo deviceInfo = (BTDeviceInfo)data;
            final Message message = syncController.mSyncHandler.obtainMessage();
            message.obj = deviceInfo;
            message.arg1 = BTSyncController.MSG_CALL_BACK_DEVICE_INFO;
            syncController.mSyncHandler.sendMessage(message);
        }
        else if(data instanceof IDeviceData)
        {
            //测量数据
            final BTHandlerMsg msg = new BTHandlerMsg();
            msg.setData(data);
            msg.setMacAddress(broadcastID);
            final Message message = syncController.mSyncHandler.obtainMessage();
            message.obj = msg;
            message.arg1 = BTSyncController.MSG_MEASURE_DATA_DEVICE;
            syncController.mSyncHandler.sendMessage(message);
        }
    }
}
