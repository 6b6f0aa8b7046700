/*
 * Runs a Bluetooth session with a continuous glucose monitor, stepping through a queue of setup
 * actions (MTU request, device-info read, enabling notifications, public-key exchange, time sync,
 * status query) as each asynchronous GATT callback arrives. The queue comes from the planner,
 * based on the connection mode. currentWorkingflow is the shared state that every callback checks
 * before it moves on. Notifications are parsed with the current AES key into typed data objects.
 * Counts, runtime and bind state from the latest time-sync reply are added to those objects before
 * they are reported. Outside setting commands are written only once the flow reaches
 * WAITING_FOR_DISCONNECT.
 */
package com.pridevan.plugin.ble.device.proto.aoj;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData;
import com.pridevan.plugin.ble.data.cgm.AHCGMCmd;
import com.pridevan.plugin.ble.data.cgm.AHCGMConfirm;
import com.pridevan.plugin.ble.data.cgm.AHCGMHistory;
import com.pridevan.plugin.ble.data.cgm.AHCGMPublicKey;
import com.pridevan.plugin.ble.data.cgm.AHCGMSampling;
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting;
import com.pridevan.plugin.ble.data.cgm.AHCGMStatus;
import com.pridevan.plugin.ble.data.cgm.AHCGMTimeResp;
import com.pridevan.plugin.ble.device.proto.BaseProtocol;
import com.pridevan.plugin.ble.device.proto.BaseProtocolDevice;
import com.pridevan.plugin.ble.device.proto.ProtoAction;
import com.pridevan.plugin.ble.link.gatt.BGattService;
import com.pridevan.plugin.ble.link.gatt.ConnectMode;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.gatt.DisconnectReason;
import com.pridevan.plugin.ble.link.gatt.GattConnectionListener;
import com.pridevan.plugin.ble.link.gatt.GattEvent;
import com.pridevan.plugin.ble.link.gatt.GattOpType;
import com.pridevan.plugin.ble.link.gatt.GattPacket;
import com.pridevan.plugin.ble.link.log.LogType;
import com.pridevan.plugin.ble.utils.HexUtils;
import com.pridevan.plugin.ble.device.logic.push.PushMessage;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Description: 动态血糖
 */
public class AojCgmWorker extends BaseProtocolDevice {

    /**
     * Maps a command, as two-digit uppercase hex, to the message key of the setting pushed with
     * it. It is recreated on every connection. A second push of the same command overwrites the
     * first key.
     */
    private Map<String,String> pushKeyMap;
    /**
     * Local EC key pair; its public half is sent in the key push. It is regenerated on each
     * connection, and again when the device replies without a public key.
     */
    private KeyPair keyPair;
    /**
     * AES key used to parse incoming packets. It starts as the stored key from device info, or
     * null, and is replaced once a remote public key is received.
     */
    private SecretKey secretKey;
    /**
     * Decides the initial action queue and whether MTU and notify completion may move the flow on;
     * it is reset on every connection.
     */
    private final ProtoQueuePlanner pairConnectPlanner = new ProtoQueuePlanner();
    /**
     * Set when a key push is sent with no stored key. checkInitState then reports 2 instead of 1.
     */
    private boolean firstBind;

    /**
     * Latest time-sync reply, reset to an empty reply on every connection. It gates history
     * handling and supplies sizes, runtime and bind state to later data objects.
     */
    AHCGMTimeResp timeResp;

    public AojCgmWorker(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void init(Context context, Handler handler, GattConnectionListener listener) {
        super.init(context, handler, listener);
    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    @Override
    public void onCancel(int errType) {
        super.onCancel(errType);
    }

    @Override
    public void onConnected(DeviceConnection client, BGattService service, int status) {
        super.onConnected(client, service, status);
        // Device info must be assigned before checkSecretKey, which reads the stored hex key from
        // it.
        mDeviceInfo = (BTDeviceInfo) client.getDeviceInfo();
        isSetNotifyDone = false;
        pushKeyMap = new ConcurrentSkipListMap<>();
        keyPair = AojEcCrypto.generateEcKeyPair();
        secretKey = checkSecretKey();
        timeResp = new AHCGMTimeResp(null);
        firstBind = false;

        // The planner is reset before describing and building the plan, so no state from a
        // previous connection leaks into the new queue.
        pairConnectPlanner.reset();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Connected.hasKey >> " + (secretKey != null), LogType.Warning_Message, null, true));
        ConnectMode mode = client.getConnectMode();
        printLogMessage(getGeneralLogInfo(mDeviceAddress,
                "#PairConnectPlanner." + pairConnectPlanner.describePlan(mode),
                LogType.Warning_Message, null, true));
        // The first queued action is taken off and run at once; later actions are pulled by
        // getNextWorkingflow from the callbacks.
        currentProtocolMessageQueue = pairConnectPlanner.buildInitialQueue(mode);
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleProtocolWorkingflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        super.onDisconnect(reason);
    }

    /**
     * Reconnection is allowed for every error type.
     */
    @Override
    protected boolean getReconnectPermission(int errType) {
        return true;
    }

    /**
     * A null message is only logged. Any other message is written only in the
     * WAITING_FOR_DISCONNECT state, and in every other state the caller gets a ManagerStateError
     * failure.
     */
    @Override
    protected void postPushMessage(PushMessage message) {
        if (message == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,no data.", LogType.Warning_Message, null, true));
        } else {
            if (currentWorkingflow == ProtoAction.WAITING_FOR_DISCONNECT) {
                //记录命令对应的消息key
                pushKeyMap.put(String.format("%02X",message.getCmd()), message.getMsgKey());
                pushCmd(message.getCmd(), message.getData(), message.getMsgKey());
            } else {
                printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,state error." + currentWorkingflow, LogType.Warning_Message, null, true));
                onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, BTErrorCode.ManagerStateError);
            }
        }
    }

    @Override
    protected boolean checkFileDataPrintPermission(final UUID serviceUUID, int dataLength, byte[] value) {
        return true;
    }

    /**
     * 特征值操作状态改变（读取完毕、通知开启/关闭）
     */
    @Override
    protected void postCharacteristicActionStateChange(final GattOpType status, final UUID serviceUUID, final UUID characteristicUUID) {
        // Device info is reported on every completed read, but the flow only advances when the
        // read belongs to the READ_DEVICE_INFO step.
        if (GattOpType.ReadDone == status) {
            if (currentWorkingflow == ProtoAction.READ_DEVICE_INFO) {
                //特征值读取完毕
                handleProtocolWorkingflow(getNextWorkingflow());
            }
            callbackDeviceData(mDeviceInfo);
        } else if (GattOpType.EnableDone == status) {
            // The planner is told notifications are on. When gattClient is null, Sync mode is
            // assumed, and the planner then decides whether the current step is already satisfied.
            isSetNotifyDone = true;
            pairConnectPlanner.markMtuNotified();
            ConnectMode mode = gattClient != null
                    ? gattClient.getConnectMode()
                    : ConnectMode.Sync;
            if (pairConnectPlanner.canSkipStep(mode, currentWorkingflow)) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        } else if (GattOpType.DisableDone == status) {
            isSetNotifyDone = false;
        }
    }

    /**
     * 接收设备通知的数据，解析后按数据类型分发
     *
     * @param serviceUUID        发生改变的服务
     * @param characteristicUUID  发生改变的特征值
     * @param data               改变后的值
     */
    @Override
    protected void postCharacteristicChange(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        //使用当前秘钥解析数据包
        AojPacket packet = new AojPacket(data, secretKey);
        // Packets that yield no data object are dropped silently.
        if (packet.getDataObj() != null) {
            if (packet.getDataObj() instanceof AHBloodSugarData) {
                packet.getDataObj().setBroadcastId(mDeviceInfo.getBroadcastID());
                callbackDeviceData(packet.getDataObj());
            } else if (packet.getDataObj() instanceof AHCGMHistory) {
                // History is only trusted after a successful time sync. Otherwise history data
                // type 0 is cleared, a TimeResetTask runs after 500 ms, and this packet is not
                // reported.
                if (!timeResp.isRespCode()) {
                    clearHistoryData("SyncTime.Exception", 0, 0);
                    mWorkerHandler.postDelayed(new TimeResetTask(this), 500);
                    return;
                }
                AHCGMHistory historyData = (AHCGMHistory) packet.getDataObj();
                // The total count comes from the last time-sync reply, not from the history
                // packet.
                historyData.setCount(timeResp.getHistorySize());
                historyData.setBroadcastId(mDeviceInfo.getBroadcastID());
                callbackDeviceData(historyData);
            } else if (packet.getDataObj() instanceof AHCGMSampling) {
                AHCGMSampling samplingData = (AHCGMSampling) packet.getDataObj();
                samplingData.setCount(timeResp.getSamplingSize());
                samplingData.setBroadcastId(mDeviceInfo.getBroadcastID());
                callbackDeviceData(samplingData);
            } else if (packet.getDataObj() instanceof AHCGMTimeResp) {
                // Replacing timeResp changes the counts, runtime and bind state given to every
                // later history, sampling and status object.
                timeResp = (AHCGMTimeResp) packet.getDataObj();
                timeResp.setBroadcastId(mDeviceInfo.getBroadcastID());
                callbackDeviceData(timeResp);
            } else if (packet.getDataObj() instanceof AHCGMPublicKey) {
                AHCGMPublicKey publicKey = (AHCGMPublicKey) packet.getDataObj();
                // A non-empty remote key is combined with the local private key to derive the AES
                // key used for all later packets.
                if (publicKey.getRemoteKey() != null && publicKey.getRemoteKey().length > 0) {
                    secretKey = AojEcCrypto.deriveAesKey(keyPair.getPrivate(), publicKey.getRemoteKey());
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, "#SecretKey >> negotiated; flow=" + currentWorkingflow, LogType.Warning_Message, null, true));
                } else {
                    //远端未返回公钥，重新生成密钥对并推送
                    keyPair = AojEcCrypto.generateEcKeyPair();
                    handleProtocolWorkingflow(ProtoAction.PUSH_KEY);
                    return;
                }
                // The negotiated key is saved as hex on the device info, so checkSecretKey can
                // load it on the next connection.
                mDeviceInfo.setSecretKey(formatSecretKey());
                // What follows depends on the current step. PUSH_KEY advances. WRITE_UTC_TIME
                // re-sends the time sync under the new key. WAITING_FOR_DISCONNECT re-reports the
                // latest time reply.
                if (currentWorkingflow == ProtoAction.PUSH_KEY) {
                    //准备下一个状态
                    handleProtocolWorkingflow(getNextWorkingflow());
                } else if (currentWorkingflow == ProtoAction.WRITE_UTC_TIME) {
                    handleProtocolWorkingflow(currentWorkingflow);
                } else if (currentWorkingflow == ProtoAction.WAITING_FOR_DISCONNECT) {
                    callbackDeviceData(timeResp);
                }
            } else if (packet.getDataObj() instanceof AHCGMStatus) {
                AHCGMStatus status = (AHCGMStatus) packet.getDataObj();
                // A status object is enriched with runtime, bind state, error code and the current
                // key taken from the session state.
                status.setRuntime(timeResp.getRuntime());
                status.setBroadcastId(mDeviceInfo.getBroadcastID());
                status.setSecretKey(formatSecretKey());
                status.setBindState(timeResp.getBindState());
                status.setErrorCode(timeResp.getErrorCode());
                //旧版本的数据量取自时间同步的回复
                if(!status.isNewVersion()) {
                    // Only for old-version status do the history and raw counts come from the
                    // time-sync reply.
                    status.setHistorySize(timeResp.getHistorySize());
                    status.setRawSize(timeResp.getSamplingSize());
                }
                callbackDeviceData(status);
            } else if (packet.getDataObj() instanceof AHCGMConfirm) {
                // Confirm objects and any other types are passed on unchanged.
                callbackDeviceData(packet.getDataObj());
            } else {
                callbackDeviceData(packet.getDataObj());
            }
        }
    }


    /**
     * 特征值读取，用于设备信息读取
     * 或初始化读取
     *
     * @param characteristicUUID 读取的特征值
     * @param readData           读取的值
     */
    @Override
    protected void postCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] readData) {
        // Only device-information reads are parsed, and the serial-number characteristic is
        // skipped. The GATT queue moves on for every read, parsed or not.
        if (BaseProtocol.DEVICEINFO_SERVICE_UUID.equals(serviceUUID) && characteristicUUID != null) {
            if (!characteristicUUID.equals(BaseProtocol.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                parseCharacteristicReadResults(serviceUUID, characteristicUUID, readData);
            }

        }
        handleNextBluetoothGattEvent();
    }

    /**
     * 特征值写入完毕
     *
     * @param serviceUUID          写入的服务
     * @param characteristicUUID   写入的特征值
     * @param writtenData          写入的值
     * @param gattPacket           写入的数据包
     */
    @Override
    protected void postCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] writtenData, GattPacket gattPacket) {
        // Success for a keyed setting is reported only when the last frame is written, i.e. when
        // the frame index equals the frame count. Earlier frames report nothing.
        if (gattPacket != null && gattPacket.hasMsgKey()) {
            if (gattPacket.getFrameCount() == gattPacket.getFrameIndex()) {
                this.onSettingPushResults(mDeviceAddress, gattPacket.getMsgKey(), true, BTErrorCode.Success);
            }
        }
        handleNextBluetoothGattEvent();
        // After the key write, the step changes to the next action without running it. The
        // device's public-key reply then finds that step: if it is WRITE_UTC_TIME, the time sync
        // is sent under the newly derived key. GET_VERSION and WRITE_UTC_TIME writes advance as
        // soon as the write completes, without waiting for a reply.
        if (currentWorkingflow == ProtoAction.PUSH_KEY) {
            currentWorkingflow = getNextWorkingflow();
        } else if (currentWorkingflow == ProtoAction.GET_VERSION || currentWorkingflow == ProtoAction.WRITE_UTC_TIME) {
            handleProtocolWorkingflow(getNextWorkingflow());
        }
    }

    /**
     * 工作流程状态维护，由于蓝牙操作是异步的，所以后续操作都由数据回调进行维护
     */
    private void handleProtocolWorkingflow(ProtoAction workPhase) {
        // A null action, such as an exhausted queue, is only logged, and the flow stops there.
        if (workPhase == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
        } else {
            // MTU 240 is requested. If the planner starts a pipeline for this mode, notifications
            // are enabled at once instead of waiting for the MTU callback.
            if (workPhase == ProtoAction.RESET_MTU) {
                //请求将MTU设置为240
                requestMtu(240);
                ConnectMode mode = gattClient != null
                        ? gattClient.getConnectMode()
                        : ConnectMode.Sync;
                if (pairConnectPlanner.startPipeline(mode, currentProtocolMessageQueue)) {
                    enableCharacteristic(null, mDeviceGattService.getNotifiableCharacteristics());
                }
            } else if (workPhase == ProtoAction.READ_DEVICE_INFO) {
                // Only the 2A23 characteristic is read. If the read cannot be started, the step is
                // skipped, so a device without it still completes setup.
                List<String> characteristics = new ArrayList<>();
                characteristics.add("2A23");
                if (!readCharacteristic(characteristics)) {
                    //跳过流程
                    handleProtocolWorkingflow(getNextWorkingflow());
                }
            } else if (workPhase == ProtoAction.ENABLE_CHARACTERISTIC) {
                enableCharacteristic(null, mDeviceGattService.getNotifiableCharacteristics());
            } else if (workPhase == ProtoAction.WRITE_UTC_TIME) {
                // Time sync; the reply arrives as an AHCGMTimeResp notification and replaces
                // timeResp.
                AHCGMSetting cgmSetting = new AHCGMSetting(AHCGMCmd.SyncTime);
                pushCmd(cgmSetting.getCmd(), cgmSetting.encodeCmdBytes(), cgmSetting.getMsgKey());
            } else if (workPhase == ProtoAction.GET_VERSION) {
                // The status query carries the init state derived from the last bind state and
                // firstBind.
                AHCGMSetting cgmSetting = new AHCGMSetting(AHCGMCmd.QueryStatus);
                cgmSetting.setInitState(checkInitState());
                pushCmd(cgmSetting.getCmd(), cgmSetting.encodeCmdBytes(), cgmSetting.getMsgKey());
            } else if (workPhase == ProtoAction.PUSH_KEY) {
                // Both branches send the same public key. The only difference is that firstBind is
                // set when no stored key exists.
                if (checkSecretKey() == null) {
                    firstBind = true;
                    AHCGMSetting cgmSetting = new AHCGMSetting(AHCGMCmd.PushSecretKey);
                    cgmSetting.setPublicKey(AojEcCrypto.toX963Bytes(keyPair.getPublic()));
                    pushCmd(cgmSetting.getCmd(), cgmSetting.encodeCmdBytes(), cgmSetting.getMsgKey());
                } else {
                    AHCGMSetting cgmSetting = new AHCGMSetting(AHCGMCmd.PushSecretKey);
                    cgmSetting.setPublicKey(AojEcCrypto.toX963Bytes(keyPair.getPublic()));
                    pushCmd(cgmSetting.getCmd(), cgmSetting.encodeCmdBytes(), cgmSetting.getMsgKey());
                }
            } else if (workPhase == ProtoAction.WAITING_FOR_DISCONNECT) {
                // Reaching the final state reports a successful connection, then immediately sends
                // a status query.
                updateDeviceConnectState(BTConnectState.ConnectSuccess);
                handleProtocolWorkingflow(ProtoAction.GET_VERSION);
            } else {
                printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,undefined=" + workPhase, LogType.Warning_Message, null, true));
            }
        }
    }


    @Override
    protected void postGattOperationTimeout(GattOpType status, GattEvent bluetoothGattEvent) {

    }


    /**
     * Returns 1 only when the last time reply has bind state 2 and no first-time key push happened
     * in this session. For example, bind state 2 with firstBind false gives 1; any other bind
     * state, or firstBind true, gives 2.
     */
    private int checkInitState() {
        int result = 2;
        if (timeResp != null) {
            if (timeResp.getBindState() == 2 && !firstBind) {
                result = 1;
            }
        }
        return result;
    }


    /**
     * Sends a ClearData command for the given data type; the index is only logged.
     */
    private void clearHistoryData(String msg, int dataType, int index) {
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Clear Data >>" + msg + "; index=" + index + "; dataType=" + dataType, LogType.Warning_Message, null, true));
        AHCGMSetting cgmSetting = new AHCGMSetting(AHCGMCmd.ClearData);
        cgmSetting.setDataType(dataType);
        pushCmd(cgmSetting.getCmd(), cgmSetting.encodeCmdBytes(), cgmSetting.getMsgKey());
    }


    @Override
    protected void syncNextFile(String localMac) {

    }

    /**
     * 推送命令到设备的写特征值
     *
     * @param cmd    命令
     * @param msg    命令数据
     * @param msgKey 消息key
     */
    final void pushCmd(int cmd, byte[] msg, String msgKey) {
        // Null or empty payloads are dropped without any log or result callback.
        if (msg == null || msg.length == 0) {
            return;
        }
        // 1. 优先从当前设备的 GattService 实例中获取服务 UUID
        // 如果 mDeviceGattService 为空，才降级使用 BaseProtocol 的默认值
        UUID serviceUUID = BaseProtocol.SERVICE_UUID_AOJ;
        // The device's discovered main service is preferred; the AOJ default is used when none is
        // known. The write characteristic is the fixed AOJ one in both cases.
        if (mDeviceGattService != null && mDeviceGattService.getMainService() != null) {
            serviceUUID = mDeviceGattService.getMainService();
        }

        UUID characteristic = BaseProtocol.CHARACTERISTIC_UUID_WRITE_AOJ;
        // 2. 写入设备
        writeCommandToDevice(cmd, msg, serviceUUID, characteristic, msgKey);
    }

    /**
     * 协议发送消息到蓝牙设备
     *
     * @param action        发送的命令
     * @param bytes         命令数据
     * @param serviceUUID   命令的目标服务
     * @param characteristicUUID 命令的目标特征
     * @param msgKey        消息key
     */
    private synchronized void writeCommandToDevice(int action, byte[] bytes, UUID serviceUUID, UUID characteristicUUID, String msgKey) {
        // The bytes are queued as a write-without-response, tagged with the command and message
        // key, then the GATT queue is driven so the write starts.
        if (bytes != null && bytes.length != 0) {
            addResponseBytes(bytes, serviceUUID, characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, action, msgKey);
            handleNextBluetoothGattEvent();
        } else {
            printLogMessage(this.getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogType.Warning_Message, null, true));
        }
    }

    /**
     * 子类重载
     */
    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The MTU result is logged whatever its status. The flow advances only during RESET_MTU,
        // and only when the planner returns NEXT_IN_QUEUE or ADVANCE_TO_PUSH_KEY. Any other
        // planner result leaves the step waiting for another callback.
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#onMtuChanged." + mtu + "; status=" + status + "; action=" + currentWorkingflow, LogType.Warning_Message, null, true));
        if (currentWorkingflow == ProtoAction.RESET_MTU) {
            ConnectMode mode = gattClient != null
                    ? gattClient.getConnectMode()
                    : ConnectMode.Sync;
            PipelineAction nextStep = pairConnectPlanner.nextAction(mode, currentWorkingflow);
            if (nextStep == PipelineAction.NEXT_IN_QUEUE
                    || nextStep == PipelineAction.ADVANCE_TO_PUSH_KEY) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }
    }

    /**
     * No write-characteristic status is reported.
     */
    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    /**
     * Hex of the raw key bytes, or null while no key is known.
     */
    private String formatSecretKey() {
        if (secretKey != null) {
            return HexUtils.bytesToHex(secretKey.getEncoded());
        }
        return null;
    }

    private SecretKey checkSecretKey() {
        // The stored hex key is decoded. Fewer than 16 bytes counts as no key. For example, 16 hex
        // characters decode to 8 bytes and give null, while 32 or more hex characters give an AES
        // key over all the bytes.
        byte[] key = HexUtils.hexToBytes(mDeviceInfo.getSecretKey());
        //秘钥不足16字节视为无效
        if (key != null && key.length >= 16) {
            return new SecretKeySpec(key, "AES");
        }
        return null;
    }


    /**
     * Lists the positive integers up to the largest value that are absent. For example, [1, 2, 5]
     * gives [3, 4]. A null or empty list gives null, and a list whose maximum is below 1 gives an
     * empty list.
     */
    private List<Integer> checkMissPackets(List<Integer> list) {
        if (list == null || list.size() == 0) {
            return null;
        }

        int maxVal = Collections.max(list);
        Set<Integer> existSet = new HashSet<>(list);
        List<Integer> missing = new ArrayList<>();
        for (int i = 1; i <= maxVal; i++) {
            if (!existSet.contains(i)) {
                missing.add(i);
            }
        }
        return missing;
    }


    /**
     * Re-sends the current public key without changing firstBind or the flow.
     */
    private void resetKey() {
        AHCGMSetting cgmSetting = new AHCGMSetting(AHCGMCmd.PushSecretKey);
        cgmSetting.setPublicKey(AojEcCrypto.toX963Bytes(keyPair.getPublic()));
        pushCmd(cgmSetting.getCmd(), cgmSetting.encodeCmdBytes(), cgmSetting.getMsgKey());
    }

    /**
     * Success, disconnect, failure and connecting states are each mapped through their status
     * value to a ConnectState and reported. Other states are ignored.
     */
    private void updateDeviceConnectState(BTConnectState connectState) {
        if (BTConnectState.ConnectSuccess == connectState) {
            this.callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        } else if (BTConnectState.Disconnect == connectState || BTConnectState.ConnectFailure == connectState) {
            this.callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        } else if (BTConnectState.Connecting == connectState) {
            this.callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        }
    }

    /**
     * The command's key is removed before reporting, so a second reply for the same command finds
     * no key and reports nothing. The response is delivered first, then a success result.
     */
    private void callbackPushResponse(int msgCmd, Object response) {
        if (pushKeyMap == null || pushKeyMap.size() == 0) {
           return;
        }
        String cmdKey = String.format("%02X",msgCmd);
        // Same hex format as in postPushMessage, e.g. command 10 looks up "0A".
        String taskKey = pushKeyMap.remove(cmdKey);
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#PushResp.Cmd=" + cmdKey + "; Key=" + taskKey + "; obj=" + response, LogType.Warning_Message, null, true));
        if (taskKey != null) {
            onSettingPushResponse(mDeviceAddress, taskKey, response);
            onSettingPushResults(mDeviceAddress,  taskKey, true, BTErrorCode.Success);
        }
    }
    
    /**
     * A negative confirmation is reported to the caller as DeviceUnsupported. As with responses,
     * the key is removed so only the first confirm counts.
     */
    private void callbackPushConfirm(int cmd,boolean result) {
        if (pushKeyMap == null || pushKeyMap.size() == 0) {
           return;
        }
        String cmdKey = String.format("%02X",cmd);
        String taskKey = pushKeyMap.remove(cmdKey);
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#PushConfirm.Cmd=" + cmdKey + "; Key=" + taskKey + "; State=" + result, LogType.Warning_Message, null, true));
        if (taskKey != null) {
            // Only a positive confirmation is reported as success.
            if(result) {
                onSettingPushResults(mDeviceAddress,  taskKey, true, BTErrorCode.Success);
            } else {
                //无响应、错误
                onSettingPushResults(mDeviceAddress,  taskKey, false, BTErrorCode.DeviceUnsupported);
            }
        }
    }

}
