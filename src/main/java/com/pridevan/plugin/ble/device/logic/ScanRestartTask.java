/*
 * Restarts scanning after a pause. When the controller's handler exists and Bluetooth is on, the
 * task logs the pause length and posts an arg1=1 message, which ScanMessageHandler turns into
 * handleStartScanMsg on its thread.
 */
package com.pridevan.plugin.ble.device.logic;

import android.os.Message;

import com.pridevan.plugin.ble.link.IBluetoothAdapter;
import com.pridevan.plugin.ble.link.log.BleLogger;

/**
 * 用来处理重新扫描任务
 */
class ScanRestartTask implements Runnable
{
    /** 扫描对象 **/
    final BTScanController scanController;


    /**
     * 构造方法
     * @param scanController 扫描对象
     */
    ScanRestartTask(BTScanController scanController)
    {
        this.scanController = scanController;
    }

    @Override
    public void run()
    {
       if (scanController.mScanHandler != null && IBluetoothAdapter.getInstance().isBluetoothEnabled())
        {
            // Pause time is divided by 1000 as a long, so 2500 ms logs as "2 s".
            BleLogger.log(this,"restart scan,pauses time:" + (scanController.getPausesTime() / 1000L) + " s; scanMode=" + scanController.mScanMode, BleLogger.DEBUG_LEVEL_ADVANCED);
            //发送开始扫描消息重新启动
            final Message message = scanController.mScanHandler.obtainMessage();
            message.arg1 = 1;
            scanController.mScanHandler.sendMessage(message);
        }
    }
}
