/*
 * Delivers every sync message, whatever its content, to BTSyncController.handleSyncMessage on the
 * looper given at construction, so sync work runs one message at a time on that looper's thread.
 */
package com.pridevan.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 同步消息处理类
 */
class SyncHandler extends Handler
{
    final BTSyncController syncController;

    /**
     * 构造函数
     * @param syncController 同步任务控制实例
     * @param looper 任务
     */
    SyncHandler(BTSyncController syncController, Looper looper)
    {
        super(looper);
        this.syncController = syncController;
    }

    @Override
    public void handleMessage(Message msg)
    {
        syncController.handleSyncMessage(msg);
    }
}
