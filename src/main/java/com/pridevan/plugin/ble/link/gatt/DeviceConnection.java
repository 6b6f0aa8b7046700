/*
 * Manages one device's GATT link through a dedicated worker HandlerThread, a connection state, a
 * failure count with a retry policy, and the IBGattHandler that runs the device protocol once
 * services are known. GattManager-side events enter through onConnectionStateChanged and
 * createWorker, and createWorker picks a handler class from the registry by the discovered
 * services. On each disconnect canReconnect decides between scheduleReconnect and a final
 * notifyConnectionClosed. After a disconnect, a reconnect goes straight to GattManager when
 * failureCount is 0 and is otherwise posted after a retry delay. Push messages reach the handler
 * only in ConnectSuccess, and push results are relayed to the caller's GattPushCallback under this
 * connection's MAC.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pridevan.plugin.ble.device.logic.push.PushMessage;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.link.IBluetoothAdapter;
import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogType;
import com.pridevan.plugin.ble.utils.AddressUtils;

/**
 * DeviceConnection represents a managed GATT connection lifecycle for a single device.
 * It encapsulates connection state, retry timers, timeout handling, and file-transfer coordination.
 */
public final class DeviceConnection extends GattHandlerRegistry implements GattConnectionListener, GattPushCallback {

    /**
     * 连接的设备信息
     */
    private DeviceInfo deviceInfo;

    /**
     * 设备MAC地址(大写)
     */
    protected String deviceMac;

    /**
     * 上下文
     */
    private Context context;

    /**
     * 连接处理工作者线程
     */
    private HandlerThread workerThread;

    /**
     * 连接处理工作者线程处理器
     */
    private Handler workerHandler;

    /**
     * 连接模式
     */
    ConnectMode connectMode;

    /**
     * 蓝牙连接失败计数
     */
    int failureCount;

    /**
     * 每次连接过程重试定时器
     */
    private RetryPolicy retryPolicy;

    /**
     * Gatt 操作处理者
     */
    protected IBGattHandler gattHandler;

    /**
     * 状态改变通知监听器
     */
    private ConnectionListener stateListener;

    /**
     * Resolved in the constructor by trying a system-connected device, then a bonded one, and then
     * creating one from the MAC.
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * Only stored and returned here, through setSuspended and isSuspended.
     */
    private boolean suspended;

    /**
     * Supplied from outside through setGattCallback, and isCallbackMissing treats null as missing.
     */
    private BluetoothGattCallback gattCallback;

    /**
     * Replaced on every onConnectionStateChanged, so cancelGattConnection acts on the latest GATT
     * that was reported.
     */
    private BluetoothGatt bluetoothGatt;


    /**
     * Services from the last createWorker, reused by updateConnectMode to build a handler for a
     * new mode.
     */
    private BGattService connectionInfo;

    /**
     * Starts as Unknown and is written only by changeState.
     */
    private ConnectState state;

    /**
     * Set only by disconnect, and once true canReconnect always returns false.
     */
    private boolean userCancelled;

    /**
     * Abnormal or Request after a reported disconnect, and reset to Unknown whenever a reconnect
     * is scheduled.
     */
    private DisconnectReason disconnectReason;

    /**
     * 设备因各种原因断开时的最后重连逻辑
     */
    private Runnable reconnectRunnable = new ReconnectRunnable(this);

    /**
     * Removed by cancelTimeout and clearWorker.
     */
    private Runnable timeoutRunnable = new TaskTimeoutRunnable(this);

    /**
     * 文件推送回调分发器
     */
    private GattPushCallback pushCallback;

    /**
     * 连接建立需要的信息
     */
    public DeviceConnection(Context context, DeviceInfo device, ConnectMode connectMode) {
        this.deviceInfo = device;
        // The uppercase MAC is the key used in every log, callback and GattManager call below, and
        // it also names the thread.
        this.deviceMac = device.getDeviceMac().toUpperCase();
        this.context = context;
        this.workerThread = new HandlerThread("WorkerHandler[" + deviceMac + "]");
        // The thread must be started before getLooper, because HandlerThread.getLooper returns
        // null for a thread that is not alive.
        this.workerThread.start();
        this.workerHandler = new GattMessageHandler(this, this.workerThread.getLooper());
        this.workerThread.setPriority(Thread.MIN_PRIORITY);
        this.connectMode = connectMode;
        failureCount = 0;
        retryPolicy = new RetryPolicy();
        gattHandler = null;
        suspended = false;
        bluetoothGatt = null;
        disconnectReason = DisconnectReason.Unknown;
        state = ConnectState.Unknown;

        // An already connected system device is preferred over a bonded one, and a fresh device
        // object is the last resort.
        bluetoothDevice = IBluetoothAdapter.getInstance().isSystemConnectedDevice(this.deviceMac);
        if (bluetoothDevice == null) {
            bluetoothDevice = IBluetoothAdapter.getInstance().isSystemBondedDevice(this.deviceMac);
        }
        if (bluetoothDevice == null) {
            bluetoothDevice = IBluetoothAdapter.getInstance().createBluetoothDevice(this.deviceMac);
        }
    }

    public BluetoothGatt getGatt() {
        return bluetoothGatt;
    }

    /**
     * userCancelled is set before changeState, so canReconnect refuses and the Disconnected event
     * is not masked even during Unknown or Connecting. The GATT is then closed and disconnected
     * through GattManager, and the worker thread is quit last.
     */
    public void disconnect() {
        this.userCancelled = true;
        this.disconnectReason = DisconnectReason.Request;
        this.changeState(deviceMac, ConnectState.Disconnected);
        cancelGattConnection(DisconnectReason.Close);
        clearWorker();
    }

    /**
     * 连接的状态
     */
    public ConnectState getState() {
        return this.state;
    }

    /**
     * 连接模式
     */
    public ConnectMode getConnectMode() {
        return connectMode;
    }

    /**
     * 每次连接的重试策略
     */
    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * 设备连接的具体处理者
     */
    public IBGattHandler getGattHandler() {
        return gattHandler;
    }

    /**
     * 系统返回的BluetoothDevice
     */
    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    /**
     * 设备的MAc地址
     */
    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceAddress() {
        return deviceMac;
    }

    /**
     * 设备的回调
     */
    public BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * 设备的信息
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 连接失败次数统计
     */
    public int getFailureCount() {
        return failureCount;
    }

    /**
     * 是否主动断开连接
     */
    public boolean isUserCancelled() {
        return userCancelled;
    }

    /**
     * Each push callback forwards this.deviceMac rather than the incoming deviceMac argument, so
     * listeners always get this connection's uppercase MAC.
     */
    @Override
    public void onFilePushProgressChanged(String deviceMac, String fileName, int progress) {
        if (pushCallback != null) {
            pushCallback.onFilePushProgressChanged(this.deviceMac, fileName, progress);
        }
    }

    @Override
    public void onFilePushStateChanged(String deviceMac, String fileName, int state, int errorCode) {
        if (pushCallback != null) {
            pushCallback.onFilePushStateChanged(this.deviceMac, fileName, state, errorCode);
        }
        // After every push state change the handler is asked to move on from the named file, even
        // when no pushCallback is set.
        if (gattHandler != null) {
            gattHandler.syncNextFile(fileName);
        }
    }

    @Override
    public void onSettingPushResponse(String deviceMac, String settingKey, Object settingResponse) {
        if (pushCallback != null) {
            pushCallback.onSettingPushResponse(this.deviceMac, settingKey, settingResponse);
        }
    }

    @Override
    public void onSettingPushResults(String deviceMac, String responseKey, boolean success, BTErrorCode errorCode) {
        if (pushCallback != null) {
            pushCallback.onSettingPushResults(this.deviceMac, responseKey, success, errorCode);
        }
    }

    /**
     * True when there is no device, its address is empty, or no GATT callback has been set.
     */
    public boolean isCallbackMissing() {
        if (bluetoothDevice == null || TextUtils.isEmpty(bluetoothDevice.getAddress())) {
            return true;
        }
        return gattCallback == null;
    }

    public boolean isRetryPending() {
        return retryPolicy != null ? retryPolicy.isRetrying() : false;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * failureCount is at least 1 after the increment, so scheduleReconnect always takes its
     * delayed path here. canReconnect is not consulted.
     */
    public void onConnectionFailed() {
        this.failureCount++;
        String log = "onConnectionFailed,device=" + deviceMac + ", count=" + failureCount;
        this.printLogMessage(getGeneralLogInfo(deviceMac, log, LogType.Warning_Message, null, true));
        scheduleReconnect(this.stateListener);
    }

    /**
     * Removing a runnable that is not queued has no effect, so this can be called at any time.
     */
    public void cancelTimeout() {
        if (workerHandler != null) {
            workerHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Both pending runnables are removed before quitSafely. Exceptions are only logged, so callers
     * never see a failure.
     */
    public void clearWorker() {
        try {
            if (workerHandler != null) {
                workerHandler.removeCallbacks(reconnectRunnable);
                workerHandler.removeCallbacks(timeoutRunnable);
            }

            if (workerThread != null) {
                printLogMessage(getSuperLogInfo(this.deviceMac, "clear worker:e[" + deviceMac + "]", LogType.Warning_Message, null, true));
                workerThread.quitSafely();
            }
        } catch (Exception e) {
            e.printStackTrace();
            printLogMessage(getSuperLogInfo(this.deviceMac, "failed to clear handler,has exception:e", LogType.Warning_Message, null, true));
        }
    }

    public void notifyConnectionClosed() {
        if (stateListener != null) {
            stateListener.onConnectionClosed(deviceMac, this);
        }
    }

    /**
     * The GATT is stored before changeState so that any cancel or close that follows targets this
     * GATT.
     */
    public void onConnectionStateChanged(String deviceMac, BluetoothGatt gatt, ConnectState state) {
        this.bluetoothGatt = gatt;
        this.changeState(deviceMac, state);
        if (ConnectState.Disconnected == state) {
            disconnectReason = DisconnectReason.Abnormal;
            if (this.isUserCancelled()) {
                disconnectReason = DisconnectReason.Request;
            }
            // Marks the disconnect as already happened, so a later cancelGattConnection skips
            // disconnectDevice but still closes on Close.
            this.cancelSent = true;
            if (this.gattHandler == null) {
                // Without a handler the limit is three attempts: counts 0, 1 and 2 schedule a
                // reconnect and raise the count, while at 3 the connection is reported closed.
                if (canReconnect(this.failureCount, "onStateChanged")) {
                    this.failureCount++;
                    String log = "send connection request again without worker=[" + this.deviceMac + "]; count=" + failureCount;
                    this.printLogMessage(getSuperLogInfo(deviceMac, log, LogType.Reconnect_Message, null, true));
                    scheduleReconnect(this.stateListener);
                } else {
                    this.notifyConnectionClosed();
                }
            } else {
                // The handler learns the reason before its own getReconnectPermission decides,
                // inside canReconnect, whether to retry.
                this.gattHandler.onDisconnect(this.disconnectReason);
                boolean notClose = canReconnect(this.failureCount, "onStateChanged");
                if (notClose) {
                    this.failureCount++;
                    scheduleReconnect(this.stateListener);
                } else {
                    this.notifyConnectionClosed();
                }
            }
        }
    }

    /**
     * Keeps the services for updateConnectMode, then creates a handler for the current mode,
     * device type and services.
     */
    public void createWorker(String deviceMac, BluetoothGatt gatt, BGattService serviceInfo) {
        this.connectionInfo = serviceInfo;
        BTDeviceType type = BTDeviceType.getDeviceType(deviceInfo.getType());
        gattHandler = createHandler(connectMode, deviceMac, serviceInfo, type);
        if (null == gattHandler) {
            printLogMessage(getGeneralLogInfo(deviceMac,
                    "failed to create connection worker,undefined:" + deviceMac, LogType.Warning_Message, null, true));
            // In Pair mode a missing handler leaves the link as it is, while every other mode
            // disconnects.
            if (this.connectMode == ConnectMode.Pair) {
                return;
            }

            this.disconnect();
            return;
        }
        // The log shows only whether a secret key exists and never its value.
        printLogMessage(getGeneralLogInfo(deviceMac,
                "#Service=" + AddressUtils.formatUuid(serviceInfo.getMainService())
                        + "; cls=" + this.gattHandler.getClass().getSimpleName()
                        + "; adv=" + deviceInfo.getAdvertisementData()
                        + "; key=" + (deviceInfo.getSecretKey() != null ? "***" : null)
                        + "; type=[" + type + "," + deviceInfo.getType() + "]",
                LogType.Warning_Message, null, true));
        // init hands the handler the context, the worker Handler and this connection before
        // onConnected starts it with the current failure count.
        gattHandler.init(context, workerHandler, this);
        gattHandler.onConnected(this, serviceInfo, failureCount);
    }

    /**
     * A null message is ignored before the listener is stored. Otherwise the listener replaces the
     * previous one even if the message is then dropped.
     */
    public void pushMessage(PushMessage message, GattPushCallback listener) {
        if (message == null) {
            return;
        }
        this.pushCallback = listener;
        String handlerClass = (gattHandler != null) ? gattHandler.getClass().getSimpleName() : "NULL";
        // Delivery needs both ConnectSuccess and a handler, and in any other case the message is
        // logged and discarded.
        if (this.state == ConnectState.ConnectSuccess) {
            if (gattHandler != null) {
                gattHandler.postPushMessage(message);
                return;
            }
        }
        printLogMessage(getGeneralLogInfo(null,
                "failed to send push msg to device=" + deviceMac + "[" + handlerClass + "], not connect=" + this.state,
                LogType.Warning_Message, null, true));
    }

    /**
     * Switches an existing link to another mode by replacing the listener and mode, moving to
     * Connecting, and building a new handler from the stored services.
     */
    public void updateConnectMode(ConnectMode connectMode, ConnectionListener connectionListener) {
        String info = "update connect mode=" + this.connectMode + ", to=" + connectMode;
        printLogMessage(getGeneralLogInfo(deviceMac, info, LogType.Warning_Message, null, true));
        this.stateListener = connectionListener;
        this.connectMode = connectMode;
        changeState(deviceMac, ConnectState.Connecting);
        BTDeviceType type = BTDeviceType.getDeviceType(deviceInfo.getType());
        gattHandler = createHandler(this.connectMode, this.deviceMac, connectionInfo, type);
        // Unlike createWorker, failure here disconnects in every mode. With no earlier
        // createWorker, connectionInfo is null and createHandler returns null.
        if (null == gattHandler) {
            info = "failed to create connection worker,undefined:" + this.deviceMac;
            printLogMessage(getGeneralLogInfo(deviceMac, info, LogType.Warning_Message, null, true));
            this.disconnect();
            return;
        }
        info = "#MainService=" + AddressUtils.formatUuid(connectionInfo.getMainService())
                + "; cls=" + this.gattHandler.getClass().getSimpleName() + "[" + type + "]";
        printLogMessage(getGeneralLogInfo(deviceMac, info, LogType.Warning_Message, null, true));
        gattHandler.init(context, workerHandler, this);
        gattHandler.onConnected(this, connectionInfo, failureCount);
    }

    /**
     * The listener is replaced on every call, and reasons left by earlier disconnects are reset.
     */
    public void scheduleReconnect(final ConnectionListener connectionListener) {
        this.stateListener = connectionListener;
        this.disconnectReason = DisconnectReason.Unknown;
        // failureCount 0 means a first attempt, which GattManager handles immediately. Later
        // attempts wait retryPolicy.nextDelay on the worker thread.
        if (this.failureCount == 0) {
            GattManager.getInstance().requestConnect(deviceMac, this);
        } else {
            long delay = this.retryPolicy.nextDelay();
            // Removing first keeps at most one reconnect pending.
            this.workerHandler.removeCallbacks(reconnectRunnable);
            this.workerHandler.postDelayed(reconnectRunnable, delay);
        }
    }

    /**
     * One-shot guard so that disconnectDevice is sent at most once, whether by
     * cancelGattConnection or as marked by onConnectionStateChanged.
     */
    private boolean cancelSent;

    /**
     * 取消连接
     */
    public void cancelGattConnection(DisconnectReason reason) {
        // Close always closes the GATT, even when a disconnect was already sent.
        if (DisconnectReason.Close == reason) {
            GattManager.getInstance().closeGattByKey(deviceMac, bluetoothGatt, false);
        }

        if (this.cancelSent) {
            return;
        }

        printLogMessage(getPrintLogInfo("cancel gatt connection with status =" + reason, BleLogger.DEBUG_LEVEL_SUPREME));
        this.cancelSent = true;
        GattManager.getInstance().disconnectDevice(bluetoothGatt, deviceMac, false);
    }

    /**
     * Sets the state and reports it to the listener, apart from the two suppressed cases below.
     */
    public void changeState(String address, ConnectState state) {
        // A second Disconnected in a row is only logged and not reported.
        if (this.state == ConnectState.Disconnected && state == ConnectState.Disconnected) {
            printLogMessage(getPrintLogInfo(">> onStateChanged=" + state + ", currentState=" + this.state + ", forDevice=" + this.deviceMac, BleLogger.DEBUG_LEVEL_GENERAL));
            return;
        }

        //在刚开始尝试连接时屏蔽断开事件
        if (state == ConnectState.Disconnected && (this.state == ConnectState.Unknown || this.state == ConnectState.Connecting)) {
            // The state still becomes Disconnected, but the listener hears nothing while a retry
            // is allowed. For example, a first connect that fails with count 0 is hidden and a
            // later one goes through.
            this.state = state;
            if (canReconnect(this.failureCount, "#OnStateChangedCallback")) {
                String msg = "#OnStateChanged.Masking = " + state + ",count=" + failureCount;
                printLogMessage(getGeneralLogInfo(deviceMac, msg, LogType.Warning_Message, null, true));
                return;
            }
        }

        this.state = state;
        if (address != null) {
            // The listener gets this normalized argument, for example "aa:bb:cc:dd:ee:ff" becomes
            // "AABBCCDDEEFF". A null address is passed on as null.
            address = address.toUpperCase().replace(":", "");
        }

        if (stateListener != null) {
            stateListener.onStateChanged(address, state, this);
        }
    }

    /**
     * The address sent is AddressUtils.formatAddress of deviceMac, not the colon-stripped form
     * that changeState sends.
     */
    public void invokeCallback(Object callbackData) {
        if (stateListener != null) {
            String address = AddressUtils.formatAddress(this.deviceMac);
            stateListener.onCallbackData(address, this, callbackData);
        } else {
            printLogMessage(getGeneralLogInfo(deviceMac, "failed to invoked methods of callbackData,no listener." + callbackData, LogType.Warning_Message, null, true));
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        gattCallback = callback;
    }

    /**
     * 未主动断开且蓝牙开启时，按处理者的权限（无处理者时最多3次）判定能否重连
     */
    boolean canReconnect(int failCount, String tag) {
        boolean bluetoothEnabled = IBluetoothAdapter.getInstance().isBluetoothEnabled();

        // If the user cancelled and there is no handler, the false branch runs and gattHandler !=
        // null is false, so the result is false.
        boolean result = gattHandler == null && !this.isUserCancelled()
                ? (failCount < 3)
                : (gattHandler != null && !this.isUserCancelled() && gattHandler.getReconnectPermission(failCount));

        boolean permit = result && IBluetoothAdapter.getInstance().isBluetoothEnabled();

        // Only refusals are logged, together with the cancel flag and the Bluetooth state that
        // explain them.
        if (!permit) {
            String msgString = "#OnReconnectFails=" + deviceMac + ", count=" + failureCount + "[userCancel=" + this.isUserCancelled() + "], tag=" + tag + ", BT=" + bluetoothEnabled;
            printLogMessage(getSuperLogInfo(deviceMac, msgString, LogType.Warning_Message, null, true));
        }

        return permit;
    }
}
