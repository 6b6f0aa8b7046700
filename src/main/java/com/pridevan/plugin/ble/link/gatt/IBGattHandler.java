/*
 * Sits between Android's GATT callbacks and the protocol code for one device. Subclasses queue
 * reads, writes, notification enables and MTU requests through the protected helpers. Each helper
 * adds GattEvents to the GattController and calls handleNextBluetoothGattEvent, which issues the
 * head event on the gatt held by the DeviceConnection. The matching platform callback then
 * finishes that event through finishEvent, reports the outcome through the GattHandlerBase post
 * methods and starts the next event. init must run before anything that queues or finishes events,
 * because it creates the controller.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.device.proto.BaseProtocol;
import com.pridevan.plugin.ble.link.log.LogType;
import com.pridevan.plugin.ble.utils.AddressUtils;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Gatt操作处理者：所有Gatt操作以事件排队，每次执行一个，
 * 收到该操作的回调或操作超时后再执行下一个
 */
public abstract class IBGattHandler extends GattHandlerBase {

    /**
     * 设备地址
     */
    public String mDeviceAddress;

    /**
     * 所属的Gatt连接
     */
    protected DeviceConnection gattClient;

    /**
     * 发现的服务信息
     */
    protected BGattService mDeviceGattService;

    /**
     * 连接的工作线程处理器
     */
    protected Handler mWorkerHandler;

    /**
     * Gatt事件队列
     */
    protected GattController mGattEventProcessor;

    /**
     * 连接的事件监听器
     */
    private GattConnectionListener mConnectionListener;

    /**
     * 当前的MTU，写入时按 MTU-3 分帧
     */
    private int mMtu = 23;

    /**
     * Only the address is set here; the handler, listener and event queue stay null until init.
     */
    public IBGattHandler(String deviceAddress) {
        this.mDeviceAddress = deviceAddress;
    }

    /**
     * 初始化，在onConnected之前调用
     */
    public void init(Context context, Handler handler, GattConnectionListener listener) {
        this.mWorkerHandler = handler;
        this.mConnectionListener = listener;
        // The controller posts its timeouts on this same worker handler, and its listener wraps
        // this handler in a GattEventAdapter.
        this.mGattEventProcessor = new GattController(mDeviceAddress, handler, new GattEventAdapter(this));
    }

    /**
     * 服务发现成功，开始工作
     */
    public void onConnected(DeviceConnection client, BGattService service, int failureCount) {
        // Storing the connection is what makes events sendable. Until then
        // handleNextBluetoothGattEvent finds no gatt and reports every started event as failed.
        this.gattClient = client;
        this.mDeviceGattService = service;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#onConnected=" + service + "; count=" + failureCount, LogType.Warning_Message, null, true));
    }

    /**
     * 连接断开，丢弃未执行的事件
     */
    public void onDisconnect(DisconnectReason reason) {
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#onDisconnect=" + reason, LogType.Warning_Message, null, true));
        // Clearing also cancels the pending event timeout, so a timeout from the dropped
        // connection does not fire later.
        mGattEventProcessor.clear();
    }

    /**
     * 取消工作，丢弃未执行的事件
     */
    public void onCancel(int errType) {
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#onCancel=" + errType, LogType.Warning_Message, null, true));
        mGattEventProcessor.clear();
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID serviceUUID = characteristic.getService().getUuid();
        byte[] data = characteristic.getValue();
        // checkFileDataPrintPermission decides from the service and length whether the bytes are
        // logged; postCharacteristicChange forwards the data either way. A notification finishes
        // no queued event and starts none.
        if (checkFileDataPrintPermission(serviceUUID, data != null ? data.length : 0, data)) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, HexUtils.toHexString(data), LogType.Receive_Data, AddressUtils.formatUuid(characteristic.getUuid()), true));
        }
        postCharacteristicChange(serviceUUID, characteristic.getUuid(), data);
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The event is finished before the status check, so a failed read still frees the queue
        // for the next event; a failure is only logged, not posted.
        finishEvent(GattOpType.ReadCharacteristic, characteristic.getUuid());
        if (BluetoothGatt.GATT_SUCCESS == status) {
            postCharacteristicRead(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
        } else {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to read " + AddressUtils.formatUuid(characteristic.getUuid()) + ", status=" + status, LogType.Warning_Message, null, false));
        }
        handleNextBluetoothGattEvent();
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The finished event is kept so its packet, with cmd, msgKey and frame position, can go
        // along with the success notice. It is null when the callback does not match the running
        // event.
        GattEvent event = finishEvent(GattOpType.WriteCharacteristic, characteristic.getUuid());
        if (BluetoothGatt.GATT_SUCCESS == status) {
            postCharacteristicWrite(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue(), event != null ? event.packet : null);
        } else {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to write " + AddressUtils.formatUuid(characteristic.getUuid()) + ", status=" + status, LogType.Warning_Message, null, false));
        }
        handleNextBluetoothGattEvent();
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        UUID characteristicUUID = descriptor.getCharacteristic().getUuid();
        finishEvent(GattOpType.EnableCharacteristic, characteristicUUID);
        // The status only sets the log entry's success flag; success and failure alike move the
        // queue on.
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "enable " + AddressUtils.formatUuid(characteristicUUID) + ", status=" + status, LogType.Enable_Character, null, BluetoothGatt.GATT_SUCCESS == status));
        handleNextBluetoothGattEvent();
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (BluetoothGatt.GATT_SUCCESS == status) {
            // A failed request keeps the previous MTU, which is 23 until a change succeeds, so
            // frames stay at 20 bytes.
            mMtu = mtu;
        }
        // Passing null skips the UUID match, so any running RequestMtu event is finished here;
        // postMtuChanged is called even when no event matched.
        finishEvent(GattOpType.RequestMtu, null);
        postMtuChanged(gatt, mtu, status);
        handleNextBluetoothGattEvent();
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI reads are not queued events, so this callback neither finishes an event nor starts
        // the next one.
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#onReadRemoteRssi=" + rssi + "; status=" + status, LogType.Gatt_Message, null, true));
    }

    /**
     * 执行队首的Gatt事件；已有事件在执行时不做处理
     */
    protected synchronized void handleNextBluetoothGattEvent() {
        // start returns null while another event is running or the queue is empty, so extra calls
        // from the helpers do nothing.
        GattEvent event = mGattEventProcessor.start();
        if (event == null) {
            return;
        }
        GattOpType type = event.getOpType();
        // Done markers complete as soon as they reach the head, after every event queued before them.
        if (GattOpType.EnableDone == type || GattOpType.ReadDone == type) {
            mGattEventProcessor.gattListener.onPacketResult(event, true);
            // The recursion starts another event only if the listener's handling of the marker
            // cleared currentEvent; otherwise start returns null and the marker stays current.
            handleNextBluetoothGattEvent();
            return;
        }
        // With no connection yet, gatt stays null and the event falls through to the failure
        // report below.
        BluetoothGatt gatt = gattClient != null ? gattClient.getGatt() : null;
        boolean sent = false;
        if (gatt != null && GattOpType.RequestMtu == type) {
            sent = gatt.requestMtu(event.mtu);
        } else if (gatt != null) {
            BluetoothGattService service = gatt.getService(event.getServiceUuid());
            BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(event.getCharacteristicUuid()) : null;
            // A service or characteristic the device did not expose also counts as a failed send.
            if (characteristic == null) {
                sent = false;
            } else if (GattOpType.ReadCharacteristic == type) {
                sent = gatt.readCharacteristic(characteristic);
            } else if (GattOpType.WriteCharacteristic == type) {
                // Every write event comes from addWritePacket, which always sets the packet, so it
                // is never null here.
                LogType logType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == event.packet.getWriteMode()
                        ? LogType.Write_No_Response : LogType.Write_Response;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, HexUtils.toHexString(event.packet.getData()), logType, AddressUtils.formatUuid(characteristic.getUuid()), true));
                // Write type and value go onto the shared characteristic object right before the
                // write, because the platform writes whatever value the characteristic holds at
                // that moment.
                characteristic.setWriteType(event.packet.getWriteMode());
                characteristic.setValue(event.packet.getData());
                sent = gatt.writeCharacteristic(characteristic);
            } else if (GattOpType.EnableCharacteristic == type) {
                // Notify is preferred; a characteristic that only indicates gets the indication value.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BaseProtocol.DESCRIPTOR_UUID);
                // setCharacteristicNotification only enables local delivery, and the descriptor
                // write tells the device. If the descriptor is missing or the local enable fails,
                // sent stays false.
                if (descriptor != null && gatt.setCharacteristicNotification(characteristic, true)) {
                    descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    sent = gatt.writeDescriptor(descriptor);
                }
            }
        }
        // A failed send is only reported to the listener. This method does not remove the event,
        // so it stays current and start returns null until something removes it.
        if (!sent) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send gatt event >> " + event, LogType.Warning_Message, null, false));
            mGattEventProcessor.gattListener.onPacketResult(event, false);
        }
    }

    /**
     * 特征操作状态改变通知
     */
    protected void callbackCharacteristicStatusChange(GattOpType type, UUID characteristicUUID, UUID serviceUUID) {
        postCharacteristicActionStateChange(type, characteristicUUID, serviceUUID);
    }

    /**
     * 请求修改MTU
     */
    protected void requestMtu(int mtu) {
        // MTU events carry no UUIDs, so finishEvent matches them by type alone.
        GattEvent event = new GattEvent(GattOpType.RequestMtu, null, null);
        event.mtu = mtu;
        mGattEventProcessor.add(event);
        handleNextBluetoothGattEvent();
    }

    /**
     * 读取指定短UUID(如"2A23")的可读特征，全部读完后通知ReadDone
     *
     * @return false 没有可读取的特征
     */
    protected boolean readCharacteristic(List<String> characteristics) {
        // An empty list passes this check but queues nothing and returns false.
        if (characteristics == null || mDeviceGattService == null || !mDeviceGattService.hasReadableCharacteristics()) {
            return false;
        }
        boolean added = false;
        for (BluetoothGattCharacteristic characteristic : mDeviceGattService.getReadableCharacteristics()) {
            // Names are compared in the short form produced by AddressUtils.formatUuid, so the
            // caller's list must use that same form.
            if (characteristics.contains(AddressUtils.formatUuid(characteristic.getUuid()))) {
                mGattEventProcessor.add(new GattEvent(GattOpType.ReadCharacteristic, characteristic.getService().getUuid(), characteristic.getUuid()));
                added = true;
            }
        }
        // When nothing matched, no ReadDone is queued, so the caller learns of the empty case only
        // from the return value.
        if (added) {
            mGattEventProcessor.add(new GattEvent(GattOpType.ReadDone, null, null));
            handleNextBluetoothGattEvent();
        }
        return added;
    }

    /**
     * 打开特征的通知(写入CCCD)，全部完成后通知EnableDone
     *
     * @param serviceUUID 只打开该服务的特征，null为全部
     */
    protected void enableCharacteristic(UUID serviceUUID, Queue<BluetoothGattCharacteristic> characteristics) {
        if (characteristics != null) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                UUID service = characteristic.getService().getUuid();
                if (serviceUUID == null || serviceUUID.equals(service)) {
                    mGattEventProcessor.add(new GattEvent(GattOpType.EnableCharacteristic, service, characteristic.getUuid()));
                }
            }
        }
        // EnableDone is queued even for a null queue or no matching characteristic, so the
        // listener still hears of completion when nothing was enabled.
        mGattEventProcessor.add(new GattEvent(GattOpType.EnableDone, serviceUUID, null));
        handleNextBluetoothGattEvent();
    }

    /**
     * 写入数据，按 MTU-3 分帧
     */
    protected void writeBytes(byte[] data, UUID serviceUUID, UUID characteristicUUID, int writeType, int cmd, String msgKey) {
        // The frame size is read at call time, so a later MTU change does not re-split frames
        // already queued. Example: 45 bytes at MTU 23 give frameSize 20 and frameCount (45+19)/20
        // = 3, so frames of 20, 20 and 5 bytes, numbered 1 to 3.
        int frameSize = mMtu - 3;
        // Rounds up; empty data gives 0 frames and queues nothing.
        int frameCount = (data.length + frameSize - 1) / frameSize;
        for (int i = 0; i < frameCount; i++) {
            byte[] frame = Arrays.copyOfRange(data, i * frameSize, Math.min(data.length, (i + 1) * frameSize));
            addWritePacket(frame, serviceUUID, characteristicUUID, writeType, cmd, msgKey, i + 1, frameCount);
        }
    }

    /**
     * 写入一个完整的数据包
     */
    protected void writePacket(byte[] data, UUID serviceUUID, UUID characteristicUUID, int writeType, int cmd, String msgKey) {
        // The whole array goes into one event as frame 1 of 1, with no splitting, whatever the
        // MTU.
        addWritePacket(data, serviceUUID, characteristicUUID, writeType, cmd, msgKey, 1, 1);
    }

    /**
     * 回调设备数据
     */
    protected void callbackDeviceData(Object data) {
        // Device data goes straight to the listener set in init, bypassing the event queue.
        mConnectionListener.invokeCallback(data);
    }

    /**
     * 回调连接状态
     */
    protected void callbackConnectState(ConnectState state) {
        // Always reports under this handler's own address.
        mConnectionListener.changeState(mDeviceAddress, state);
    }

    /**
     * 回调设置推送的结果
     */
    protected void onSettingPushResults(String deviceMac, String msgKey, boolean success, BTErrorCode errorCode) {
        mConnectionListener.onSettingPushResults(deviceMac, msgKey, success, errorCode);
    }

    /**
     * 回调设置推送的设备响应
     */
    protected void onSettingPushResponse(String deviceMac, String msgKey, Object response) {
        mConnectionListener.onSettingPushResponse(deviceMac, msgKey, response);
    }

    /**
     * Each frame becomes its own write event, and the queue is kicked after each add; if another
     * event is running, start returns null and the frame waits its turn.
     */
    private void addWritePacket(byte[] data, UUID serviceUUID, UUID characteristicUUID, int writeType, int cmd, String msgKey, int frameIndex, int frameCount) {
        GattPacket packet = new GattPacket();
        packet.setData(data);
        packet.setService(serviceUUID);
        packet.setCharacteristic(characteristicUUID);
        packet.setWriteMode(writeType);
        packet.setCmd(cmd);
        packet.setMsgKey(msgKey);
        packet.setFrameIndex(frameIndex);
        packet.setFrameCount(frameCount);
        // The service and characteristic go on both objects: the event's copy picks the
        // characteristic to write and is matched by finishEvent, while the packet's copy travels
        // with the success notice.
        GattEvent event = new GattEvent(GattOpType.WriteCharacteristic, serviceUUID, characteristicUUID);
        event.packet = packet;
        mGattEventProcessor.add(event);
        handleNextBluetoothGattEvent();
    }

    /**
     * 结束与回调对应的执行中事件；没有对应的事件(如已超时)时返回null
     */
    private GattEvent finishEvent(GattOpType type, UUID characteristicUUID) {
        // Reads currentEvent without the controller lock; the field is volatile, and remove
        // rechecks identity under the lock.
        GattEvent event = mGattEventProcessor.currentEvent;
        // Example: a write callback for characteristic B while a write to characteristic A is
        // running returns null and leaves A running.
        if (event == null || event.getOpType() != type
                || (characteristicUUID != null && !characteristicUUID.equals(event.getCharacteristicUuid()))) {
            return null;
        }
        mGattEventProcessor.remove(event);
        return event;
    }
}
