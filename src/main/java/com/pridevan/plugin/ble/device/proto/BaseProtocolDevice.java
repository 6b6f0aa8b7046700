/*
 * Abstract GATT handler base for protocol devices: it holds the device info, the queue of protocol
 * messages and the current workflow action, which subclasses advance step by step through
 * getNextWorkingflow. Outgoing data goes through addResponsePacket or addResponseBytes, which
 * check the data, the UUIDs and the connection state before handing off to the inherited
 * writePacket or writeBytes. Connection state is read from gattClient, and disconnect cancels that
 * client. Reads from the device information characteristics fill the version fields of
 * mDeviceInfo, and the status string built from currentWorkingflow is appended to write-failure
 * log entries.
 */
package com.pridevan.plugin.ble.device.proto;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTTimePeriod;
import com.pridevan.plugin.ble.device.logic.BTScanController;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.gatt.DisconnectReason;
import com.pridevan.plugin.ble.link.gatt.IBGattHandler;
import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogType;
import com.pridevan.plugin.ble.utils.AddressUtils;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.util.Queue;
import java.util.UUID;

/**
 * 协议处理的抽象类
 */
public abstract class BaseProtocolDevice extends IBGattHandler {

    public static final String KEY_CHARACTERISTIC_UUID = "DataCharacteristic";
    public static final String KEY_DATA = "DataBytes";
    public static final String KEY_SERVICE_UUID = "DataService";
    public static final int MSG_CALLBACK_UPGRADE_PROGRESS = 3;
    public static final int MSG_PARSE_DATA_PACKAGE = 2;
    public static final int MSG_WRITE_FILE_DATA = 1;

    /** 工作状态下,当前的蓝牙连接信息 */
    protected BTDeviceInfo mDeviceInfo;
    /** 协议对应的写入蛮横特征回调允许的时长 [15s] */
    public static final int WRITE_CHARACTERISTIC_TIMEOUT = 15000;
    public static final int PRODUCT_OLD = 431;
    public static final String MOMBO_PLUS_COMMAND_VERSION = "AA01";
    /** 当前协议过程的Action */
    protected  ProtoAction currentWorkingflow;
    /** 协议过程中协议指令的消息队列 */
    protected Queue<ProtoMessage> currentProtocolMessageQueue;
    /** 当前的协议消息 */
    protected ProtoMessage currentProtocolMessage;
    /** 是否已经成功订阅了数据通道的变更 */
    protected boolean isSetNotifyDone;
    /** 成功建立Gatt连接时间点 */
    protected long mConnectedStartTime;
    /** 响应成功的标识 */
    public final String RESPONSE_SUCCESS = "01";
    /** 响应失败的标识 */
    public final String RESPONSE_FAILED = "00";
    /** 默认的测量推送数据的流水号 */
    public final String DEFAULT_PUSH_PACKET_SERILNUMBER = "8000";
    /** 当前协议版本 */
    protected String currentCmdVersion;
    /***************************** 固定的MessageTag Start ************************************/
    public final int MSG_CALLBACKS_DATA_PACKET = 0x01;
    public final int MSG_CALLBACK_MEASURE_DATA = 0x02;
    public final int MSG_CALLBACK_VOLTAGE = 0x03;
    public final int MSG_CALLBACK_USER_INFO = 0x04;
    public final int MSG_CALLBACK_IMAGE_INFO = 0x05;

    /**
     * 构造方法
     * 
     * @param deviceAddr
     *            设备地址
     */
    public BaseProtocolDevice(String deviceAddr) {
        super(deviceAddr);
    }

    /**
     * 写入返回包的包装方法
     */
    protected synchronized void addResponsePacket(byte[] data, UUID serviceUUID,
                                                 UUID characteristicUUID, int writeType, int retryCount, String cmdTag) {
        // Any write type other than WRITE_TYPE_NO_RESPONSE is logged as a write that expects a
        // response.
        final LogType type = (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) ? LogType.Write_No_Response
                : LogType.Write_Response;
        // The formatted characteristic UUID labels every log entry this method writes, including
        // the failure entries below.
        final String tag = AddressUtils.formatUuid(characteristicUUID);
        // Null or empty data is rejected with only a log line; the method is void, so the caller
        // gets no signal that nothing was written.
        if ((null == data) || (0 == data.length)) {
            final String error = "failed to write response packet with null,"
                    + "status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, error, type,
                    tag, false));
            return;
        }
        if ((null == serviceUUID) || (null == characteristicUUID)) {
            final String error = "failed to write response packet with error service or"
                    + " characteristic,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, error, type,
                    tag, false));
            return;
        }
        // The accepted states are ConnectSuccess, GattConnected and Connecting, so writes may be
        // issued before the connection reports full success; Unknown, returned when there is no
        // gattClient, is rejected like any other state.
        final BTConnectState connectState = this.getDeviceConnectState();
        if ((BTConnectState.ConnectSuccess != connectState)
                && (BTConnectState.GattConnected != connectState)
                && (BTConnectState.Connecting != connectState)) {
            final String error = "failed to add response packet,device is not "
                    + "connected..." + connectState + " ,status >>"
                    + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, error, type,
                    tag, false));
            return;
        }
        // writeType, retryCount and cmdTag are passed through unchanged once all checks pass.
        writePacket(data, serviceUUID, characteristicUUID, writeType,
                retryCount, cmdTag);
    }

    /**
     * 写入指令的包装方法
     */
    @SuppressWarnings("unused")
    protected synchronized void addResponseBytes(byte[] data, UUID serviceUUID,
                                                 UUID characteristicUUID, int writeType, int retryCount, String cmdTag) {
        final LogType type = (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) ? LogType.Write_No_Response
                : LogType.Write_Response;
        final String tag = AddressUtils.formatUuid(characteristicUUID);
        if ((null == data) || (0 == data.length)) {
            final String error = "failed to write response packet with null,"
                    + "status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, error, type,
                    tag, false));
            return;
        }
        if ((null == serviceUUID) || (null == characteristicUUID)) {
            final String error = "failed to write response packet with error service or"
                    + " characteristic,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, error, type,
                    tag, false));
            return;
        }
        final BTConnectState connectState = this.getDeviceConnectState();
        if ((BTConnectState.ConnectSuccess != connectState)
                && (BTConnectState.GattConnected != connectState)
                && (BTConnectState.Connecting != connectState)) {
            final String error = "failed to add response bytes,device is not "
                    + "connected..." + connectState + " ,status >>"
                    + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, error, type,
                    tag, false));
            return;
        }
        // Same checks as addResponsePacket, but this path hands the data to writeBytes rather than
        // writePacket.
        writeBytes(data, serviceUUID, characteristicUUID, writeType,
                retryCount, cmdTag);
    }

    /**
     * 断开Gatt连接
     */
    public void disconnect() {
        // With no client nothing happens, so calling this before a connection exists or twice in a
        // row is harmless here.
        if (null != gattClient) {
            gattClient.cancelGattConnection(DisconnectReason.Request);
        }
    }

    /**
     * 获取当前连接状态
     * 
     * @return 当前连接状态信息
     */
    public BTConnectState getDeviceConnectState() {
        // The client's raw state value is mapped through BTConnectState.getConnectionStatus;
        // without a client the result is Unknown, which both write wrappers treat as not
        // connected.
        return (null != gattClient) ? BTConnectState
                .getConnectionStatus(gattClient
                        .getState().getValue())
                : BTConnectState.Unknown;
    }

    /**
     * 获取当前最新的工作流状态信息
     * 
     * @return 最新的工作流信息
     */
    @Override
    protected String getCurrentStatus() {
        try {
            // A null action yields "null"; otherwise underscores become slashes and XOR becomes
            // default before lowercasing, so an action printing as Write_XOR_Data becomes
            // "write/default/data".
            if (null == currentWorkingflow) {
                return "null";
            } else {
                if (TextUtils.isEmpty(currentWorkingflow.toString())) {
                    return "null";
                }
                final String status = currentWorkingflow.toString()
                        .replace('_', '/').replace("XOR", "default");
                return status.toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "exception";
        }
    }

    /**
     * 获取广播设备ID信息
     * 
     * @return 去【:】的地址信息
     */
    protected String getDeviceBroadcastId() {
        // Null or empty addresses give null rather than an empty id.
        if ((null == mDeviceAddress) || (0 == mDeviceAddress.length())) {
            return null;
        }
        // Colons are stripped and letters uppercased, so "0a:1b:2c:3d:4e:5f" becomes
        // "0A1B2C3D4E5F".
        return mDeviceAddress.replace(":", "").toUpperCase();
    }

    protected String getConnectionTime() {
        // A start time of zero or less means no connection time has been recorded, and "0" is
        // returned instead of a formatted duration.
        return mConnectedStartTime <= 0 ? "0" : AddressUtils
                .formatDuration(mConnectedStartTime);
    }

    protected BTTimePeriod getConnectionTimePeriod() {
        // Same rule as getConnectionTime: without a recorded start time the period is UNKNOWN.
        return mConnectedStartTime <= 0 ? BTTimePeriod.UNKNOWN : AddressUtils
                .getTimePeriod(mConnectedStartTime);
    }

    /**
     * 获取已获得的扫描缓存信息
     * 
     * @return 缓存的扫描信息
     */
    protected String getScanCacheTime() {
        // The scan cache lives in the BTScanController singleton and is looked up by this device's
        // address.
        return BTScanController.getInstance().getDeviceScanCacheTime(mDeviceAddress);
    }

    /**
     * 确认当前缓存时长
     * 
     * @param minDuration
     *            最小缓存时长
     * @param maxNormalDuration
     *            普通连接时长
     * @param maxCacheDuration
     *            缓存连接时长
     * @return true为允许后续处理
     */
    protected boolean checkReconnectPermission(int minDuration,
                                               int maxNormalDuration, int maxCacheDuration) {
        // The limit depends on whether the scan controller holds a cached scan for this address;
        // with minDuration 5, maxNormalDuration 3 and maxCacheDuration 10 a cached device gets
        // true (5 < 10) and an uncached one false (5 < 3); equal values deny because the
        // comparison is strict.
        final boolean isCacheScan = null != BTScanController.getInstance()
                .getDeviceScanCache(mDeviceAddress);
        return (isCacheScan) ? (minDuration < maxCacheDuration)
                : (minDuration < maxNormalDuration);
    }

    /**
     * 获取下一个工作分解过程
     * 
     * @return 需要下一个过程的Action动作,若为null,表示当前已经结束
     */
    protected synchronized ProtoAction getNextWorkingflow() {
        // Only a null queue clears both the current message and the workflow; an empty queue
        // leaves currentWorkingflow holding the previous action while currentProtocolMessage
        // becomes null.
        if (null != currentProtocolMessageQueue) {
            // The finished message is removed by equality and the new head becomes current, so
            // callers must call this once per completed step; if the current message is not in the
            // queue, the existing head is returned again.
            currentProtocolMessageQueue.remove(currentProtocolMessage);
            currentProtocolMessage = currentProtocolMessageQueue.peek();
            // A head message without an action is treated like an empty queue: null is returned,
            // which callers read as the end of the flow.
            if ((null != currentProtocolMessage)
                    && (null != currentProtocolMessage.getAction())) {
                currentWorkingflow = currentProtocolMessage.getAction();
                BleLogger.log(this, "next step is :" + currentWorkingflow,
                        BleLogger.DEBUG_LEVEL_SUPREME);
                return currentWorkingflow;
            } else {
                BleLogger.log(this,
                        "failed to get next protocol message from queue >> "
                                + currentProtocolMessage, BleLogger.DEBUG_LEVEL_GENERAL);
            }
        } else {
            currentProtocolMessage = null;
            currentWorkingflow = null;
            BleLogger.log(this,
                    "failed to get next protocol message froma queue,is "
                            + "empty...", BleLogger.DEBUG_LEVEL_GENERAL);
        }
        return null;
    }

    /**
     * 解析从硬件读取的特征数据
     * 
     * @param serviceUUID
     *            硬件对应的服务UUID
     * @param characteristicUUID
     *            硬件对应的特征UUID
     * @param data
     *            从硬件读取得到的数据
     */
    protected void parseCharacteristicReadResults(UUID serviceUUID,
                                                  UUID characteristicUUID, byte[] data) {
        // Results are dropped when no device info is held; characteristicUUID must not be null
        // because equals is called on it.
        if ((null != mDeviceInfo)) {
            if (characteristicUUID
                    .equals(BaseProtocol.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID)) {
            } else if (characteristicUUID
                    .equals(BaseProtocol.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID)) {
                final String model = new String(data);
            } else if (characteristicUUID
                    .equals(BaseProtocol.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                // The serial number is not stored; its raw bytes are only logged as a hex warning.
                final String info = "#OnCharacteristicRead.Undefined="
                        + HexUtils.toHexString(data);
                printLogMessage(getGeneralLogInfo(mDeviceAddress, info,
                        LogType.Warning_Message, null, false));
            } else if (characteristicUUID
                    .equals(BaseProtocol.DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID)) {
                // Hardware, firmware and software revisions are decoded to text with
                // HexUtils.toText and written straight into the shared device info.
                mDeviceInfo.setHardwareVersion(HexUtils.toText(data));
            } else if (characteristicUUID
                    .equals(BaseProtocol.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {
                mDeviceInfo.setFirmwareVersion(HexUtils.toText(data));
            } else if (characteristicUUID
                    .equals(BaseProtocol.DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID)) {
                mDeviceInfo.setSoftwareVersion(HexUtils.toText(data));
            }
        }
    }

    /**
     * 获取当前持有的蓝牙设备对象
     * 
     * @return 当前的蓝牙连接信息
     */
    public BTDeviceInfo getCurrentDevice() {
        // Returns the same object the read results update, and null unless mDeviceInfo has been
        // assigned.
        return mDeviceInfo;
    }

}
