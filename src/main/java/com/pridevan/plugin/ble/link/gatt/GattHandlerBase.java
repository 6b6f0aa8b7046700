/*
 * Abstract contract for GATT handlers. It covers callbacks for characteristic reads, notifications
 * and writes, MTU changes and operation timeouts, together with status strings, a reconnect
 * permission check, a filter for packet logging and intake of push messages. Each member's role is
 * given by its own comment, and subclasses supply all behaviour.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.pridevan.plugin.ble.device.logic.push.PushMessage;

import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;

import java.util.UUID;

/**
 * 所有Gatt处理基类
 */
public abstract class GattHandlerBase extends BaseDevicePlugin {


    /**
     * 获取内部的逻辑消息处理
     */
    protected abstract void postHandleMessage(Message message);

    /**
     * 读取数据回调结果
     */
    protected abstract void postCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] data);

    /**
     * Notify读取数据回调结果
     */
    protected abstract void postCharacteristicChange(UUID serviceUUID, UUID characteristicUUID, byte[] data);

    /**
     * 写入数据回调结果
     */
    protected abstract void postCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] data, GattPacket packet);

    /**
     * Gatt操作超时处理
     */
    protected abstract void postGattOperationTimeout(GattOpType opType, GattEvent gattEvent);

    /**
     * 当前最新的工作状态
     */
    protected abstract String getCurrentStatus();

    /**
     * 需要写入的状态
     */
    protected abstract String getWriteCharacteristicStatus();

    /**
     * Characteristic操作状态改变通知
     */
    protected abstract void postCharacteristicActionStateChange(GattOpType type, UUID characteristicUUID, UUID serviceUUID);

    /**
     * Mtu修改的结果
     */
    protected abstract void postMtuChanged(BluetoothGatt gatt, int mtu, int status);

    /**
     * 本地正常重连接重发权限判定
     */
    protected abstract boolean getReconnectPermission(int failureCount);

    /**
     * 检查数据包是否需要打印
     */
    protected abstract boolean checkFileDataPrintPermission(UUID serviceUUID, int packetType, byte[] packetData);

    /**
     * 推送数据的消息处理
     */
    protected abstract void postPushMessage(PushMessage callbackMessage);

    /**
     * DeviceConnection's push state relay calls a method of this name with the name of the file
     * whose push state just changed.
     */
    protected abstract void syncNextFile(String pushedFileName);


}
