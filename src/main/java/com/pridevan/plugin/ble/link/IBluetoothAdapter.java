/*
 * Wraps the platform Bluetooth adapter in one process-wide instance that a BLE plugin uses to
 * scan, run classic discovery, pair and unpair, and drive GATT connections. initWithContext must
 * run first: it caches the context, manager and adapter, builds the message handler on the main
 * looper and registers the broadcast receiver, and many other methods log a warning and return
 * null or false while those are unset. GATT connect, disconnect, discover, reconnect and close
 * requests are not run in place; each is packed into a Message whose arg1 names the operation and
 * posted to that handler. Scan results from either callback path become BTScanResults for the
 * listener given to startScanning. On and off requests made here raise flags that the state
 * broadcast later clears.
 */
package com.pridevan.plugin.ble.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTScanResults;
import com.pridevan.plugin.ble.device.logic.BTScanController;
import com.pridevan.plugin.ble.link.gatt.BluetoothState;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.link.gatt.IBGattUtils;
import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;
import com.pridevan.plugin.ble.link.log.BleLogManager;
import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogInfo;
import com.pridevan.plugin.ble.link.log.LogType;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * Implements the legacy LeScanCallback only so onLeScan can take results, while startScanning
 * itself uses the BluetoothLeScanner API. The log helpers getGeneralLogInfo, getAdvancedLogInfo
 * and printLogMessage are inherited from BaseDevicePlugin, and every log line here goes through
 * them.
 */
public final class IBluetoothAdapter extends BaseDevicePlugin
        implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = IBluetoothAdapter.class.getSimpleName();
    /**
     * Operation codes travel in Message.arg1, not Message.what, and obj carries the gatt or
     * connection the operation acts on. They are package-private so the handler in this package
     * can read them.
     */
    static final int MSG_CONNECT_WITH_BLUETOOTH_DEVICE = 0x01;
    static final int MSG_DISCOVER_SERVICES = 0x03;
    static final int MSG_DISCONNECT = 0x04;
    static final int MSG_CLOSE_GATT = 0x05;
    static final int MSG_RECONNECT_GATT = 0x07;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private GattHandler mGattHandler;
    /**
     * Overwritten by each accepted connectGatt and closeGatt call, so only the latest caller's
     * listener gets later notifications, including those from handleGattConnectRequest.
     */
    ConnectionListener mConnectionListener;
    private BondListener mBondListener;
    /**
     * Set by startScanning; stopScanning leaves it in place, so a result that arrives after a stop
     * still reaches this listener.
     */
    private DeviceListener mOnScanResultsListener;
    /**
     * Gets devices from ACTION_FOUND broadcasts; startDiscovery sets it and stopDiscovery nulls
     * it.
     */
    private DeviceListener mDiscoveryListener;

    private BroadcastReceiver mBluetoothBroadcastReceiver;

    /**
     * Reassigned from the adapter on every start and stop instead of being kept, because the
     * adapter may have been turned off and on in between.
     */
    private BluetoothLeScanner leScanner;
    private boolean enableExtensions = false;
    /**
     * Starts as balanced; setScanSettingsMode replaces it, and it applies to both the standard and
     * the extended scan.
     */
    private int mScanSettingsMode = ScanSettings.SCAN_MODE_BALANCED;

    private static IBluetoothAdapter mInstance;
    /**
     * The standard scan's callback. The extended scan needs a callback of its own, since the
     * platform refuses a second scan with one already started; stopScanning stops both.
     */
    private ScanCallback leScanCallback = new LeScanCallbackAdapter(this);
    private ScanCallback extScanCallback = new LeScanCallbackAdapter(this);

    private boolean isScanningFlags;
    /**
     * Makes initWithContext run once; it is never reset, so later contexts are ignored.
     */
    private boolean isInitialize = false;

    /**
     * Written only through updateBluetoothStatus, by closeBluetooth, enableBluetooth and
     * resetBluetoothStatus.
     */
    private BluetoothState currentBluetoothStatus;
    private boolean isBluetoothTurningOff;
    private boolean isBluetoothTurningOn;
    /**
     * Read only by the close log, which divides it by 1000 with integer division, so 2500 shows as
     * "2 s".
     */
    private int closeBluetoothTime;
    /**
     * Counts enable() attempts since initWithContext, whether or not each attempt returned true.
     */
    private int enableBluetoothCount;

    /**
     * Private so getInstance is the only way to get an instance.
     */
    private IBluetoothAdapter() {
    }

    private void appendExtensionsScan() {
        // Non-legacy settings over every supported PHY let the scan also report extended
        // advertisements, and it keeps the same scan mode as the standard scan. The null filter
        // list means every advertisement is reported.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(mScanSettingsMode)
                .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                .setLegacy(false)
                .build();
        leScanner = mBluetoothAdapter.getBluetoothLeScanner();
        leScanner.startScan(null, settings, extScanCallback);

    }

    /**
     * 获取单例对象
     * @return
     */
    public synchronized static IBluetoothAdapter getInstance() {
        // The method is a synchronized static, so it locks the class, and two threads racing on
        // the first call still get the same object.
        if (mInstance == null) {
            mInstance = new IBluetoothAdapter();
            return mInstance;
        }
        return mInstance;
    }

    /**
     * description:
     * 与设备配对
     * @param device
     */
    public void bindingDevice(BluetoothDevice device) {
        // A null device is ignored silently, with no log.
        if (device == null) {
            return;
        }
        try {
            String bindingMsg = "binding device[" + device + "]";
            BleLogManager.getInstance()
                    .log(device.getAddress(),
                            LogType.Operating_Msg,
                            true,
                            bindingMsg,
                            null);
            // Reaches createBond by reflection instead of the public call that createBond below
            // uses. invoke's boolean result is dropped, so the caller never learns whether pairing
            // started; the outcome shows up only as ACTION_BOND_STATE_CHANGED broadcasts.
            Method createBondMethod = device.getClass().getMethod("createBond");
            createBondMethod.invoke(device);
        } catch (Exception ex) {
            if (BleLogger.isEnabled()) {
                ex.printStackTrace();
            }
            BleLogger.logError(TAG, ex.getMessage());
        }
    }

    /**
     * description:
     * 验证设备 mac 地址是否合法
     * @param macAddress
     * @return
     */
    public boolean checkDeviceMacAddress(String macAddress) {
        // Null or empty input is rejected before the platform check. That check wants upper-case
        // hex pairs separated by colons, so "00:11:22:AA:BB:CC" passes and "00:11:22:aa:bb:cc"
        // fails.
        if ((macAddress == null) || (macAddress.length() <= 0)) {
            return false;
        }
        return BluetoothAdapter.checkBluetoothAddress(macAddress);
    }

    /***
     * 关闭蓝牙(有可能会失败)
     */
    public synchronized void closeBluetooth() {
        try {
            boolean offStatus;
            // Acts only when the adapter is fully on; an adapter that is off or changing state is
            // left alone, nothing is logged, and no flag changes.
            if (isBluetoothEnabled()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    // The state and turning-off flag are set before disable() so a state change
                    // delivered during the call already sees a code-initiated shutdown;
                    // isDisableBluetoothWithCode reports this flag until the adapter is on again.
                    updateBluetoothStatus(BluetoothState.TurningOffWithCode);
                    isBluetoothTurningOff = true;
                    offStatus = adapter.disable();
                    // The boolean from disable() only says whether the shutdown was accepted, and
                    // it goes only to the log, since the method returns nothing.
                    String closeMsg = "try to close bluetooth,status =" + offStatus + ", close time >> " + closeBluetoothTime / 1000 + " s";
                    printLogMessage(getGeneralLogInfo(null, closeMsg, LogType.Close_Bluetooth, null, true));
                }
            }
        } catch (Exception ex) {
            String exMsg = "failed to close bluetooth,has exception......";
            printLogMessage(getGeneralLogInfo(null, exMsg, LogType.Close_Bluetooth, null, false));
        }
    }

    /**
     * description:
     * 关闭 BluetoothGatt
     * @param bluetoothGatt
     */
    public void closeGatt(BluetoothGatt bluetoothGatt,
                          String fromDevice,
                          ConnectionListener connectionListener) {
        // A null gatt is reported as a failed close synchronously, without queuing;
        // connectionListener must therefore be non-null.
        if (bluetoothGatt == null) {
            String logMsg = "faield to close gatt,is null....[" + fromDevice + "]";
            LogInfo logInfo = getGeneralLogInfo(fromDevice,
                    logMsg,
                    LogType.Warning_Message,
                    null,
                    true);
            printLogMessage(logInfo);
            connectionListener.onDeviceClosed(fromDevice, false);
            return;
        }

        this.mConnectionListener = connectionListener;
        String gattInfo = "close gatt=" + IBGattUtils.getBluetoothGattObjectId(bluetoothGatt) + "; forDevice=" + fromDevice;
        LogInfo closeLog = getGeneralLogInfo(fromDevice, gattInfo, LogType.Close_Gatt_Request, null, true);
        printLogMessage(closeLog);

        // 使用消息机制操作 Gatt
        Message closeGatt = mGattHandler.obtainMessage();
        // obtainMessage on the handler ties the message to that handler, and sendMessage queues it
        // on the main looper, so the close runs later and this method returns before it does.
        closeGatt.obj = bluetoothGatt;
        closeGatt.arg1 = MSG_CLOSE_GATT;
        mGattHandler.sendMessage(closeGatt);
    }

    /**
     * description:
     * 连接设备方法（Connect）
     * @param connection
     * @return
     */
    public boolean connectGatt(DeviceConnection connection,
                               ConnectionListener connectionListener) {
        // Both early exits call the listener synchronously with a null device and null gatt and
        // leave mConnectionListener as it was, so connectionListener must not be null.
        if (mGattHandler == null) {
            String exitMsg = "failed to connectGatt,exception.";
            LogInfo exitLog = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitLog);
            connectionListener.onConnectNotify(null,
                    null,
                    false);
            return false;
        }

        if ((connection == null) || connection.isCallbackMissing()) {
            String exitMsg = "failed to connectGatt,no connect info.";
            LogInfo exitLog = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitLog);
            connectionListener.onConnectNotify(null,
                    null,
                    false);
            return false;
        }

        this.mConnectionListener = connectionListener;
        // 使用消息机制操作 Gatt
        Message connectGatt = mGattHandler.obtainMessage();
        connectGatt.obj = connection;
        connectGatt.arg1 = MSG_CONNECT_WITH_BLUETOOTH_DEVICE;
        mGattHandler.sendMessage(connectGatt);
        // True means only that the request was queued; whether the connection succeeded reaches
        // the listener later through onConnectNotify.
        return true;
    }

    /**
     * description:
     * 根据 mac 地址获取 BluetoothDevice 对象
     * @param deviceMacAddress
     * @return
     */
    public BluetoothDevice createBluetoothDevice(String deviceMacAddress) {
        // The address goes through formatMapKey before any check; an empty result or a missing
        // adapter gives null. getRemoteDevice throws on an address it rejects, and that exception
        // is caught and turned into null.
        deviceMacAddress = IBGattUtils.formatMapKey(deviceMacAddress);
        if (TextUtils.isEmpty(deviceMacAddress)) {
            return null;
        }
        if (mBluetoothAdapter == null) {
            return null;
        }
        try {
            return mBluetoothAdapter.getRemoteDevice(deviceMacAddress);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 和指定蓝牙设备配对
     * @param device
     * @return
     */
    public boolean createBond(BluetoothDevice device, BondListener bondListener) {
        boolean createBondStatus = false;
        // Uses the public createBond call. It returns false when pairing cannot start, and true
        // only means pairing began; the outcome comes through ACTION_BOND_STATE_CHANGED, which
        // handleBluetoothBroadcast logs and passes to GattManager.
        if ((device == null) || (device.getAddress() == null)) {
            return createBondStatus;
        }

        createBondStatus = device.createBond();
        return createBondStatus;
    }

    /**
     * description:
     * 断开设备 gatt 连接
     * @param bluetoothGatt
     * @param fromDevice
     * @return
     */
    public boolean disconnectGatt(BluetoothGatt bluetoothGatt, String fromDevice) {
        // Also needs the handler to exist. True means the disconnect was queued, not that the link
        // is down.
        if ((bluetoothGatt != null) && (mGattHandler != null)) {
            Message disconnectMsg = mGattHandler.obtainMessage();
            disconnectMsg.obj = bluetoothGatt;
            disconnectMsg.arg1 = MSG_DISCONNECT;
            mGattHandler.sendMessage(disconnectMsg);
            return true;
        } else {
            String exitMsg = "failed to cancel device's connection,no gattObj";
            LogInfo exitLog = getGeneralLogInfo(fromDevice, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitLog);
            return false;
        }
    }

    /**
     * description:
     * 提交请求，通知获取蓝牙服务
     * @param gatt
     */
    public void discoverGattService(BluetoothGatt gatt, String fromDevice) {
        // Returns nothing, so the caller learns of a null gatt only through the log; for a valid
        // gatt the request is just queued here.
        if (gatt == null) {
            String exitMsg = "failed to send discover service request,is null...";
            LogInfo exitInfo = getGeneralLogInfo(fromDevice, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitInfo);
            return;
        }
        Message discoverMsg = mGattHandler.obtainMessage();
        discoverMsg.obj = gatt;
        discoverMsg.arg1 = MSG_DISCOVER_SERVICES;
        mGattHandler.sendMessage(discoverMsg);
    }

    /***
     * 打开蓝牙(有可能会失败)
     * @return
     */
    public synchronized boolean enableBluetooth() {
        boolean bluetoothStatus = false;
        try {
            bluetoothStatus = isBluetoothEnabled();
            // An adapter that is already fully on returns true and leaves the state, flag and
            // counter unchanged.
            if (bluetoothStatus) {
                return true;
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                updateBluetoothStatus(BluetoothState.TurningOnWithCode);
                isBluetoothTurningOn = true;
                bluetoothStatus = adapter.enable();
                // The counter goes up even when enable() returns false. A true result means the
                // power-up started, not that the adapter is on yet; isBluetoothEnabled stays false
                // until STATE_ON.
                enableBluetoothCount ++;

                String enableMsg = "try to enable bluetooth,status =" + bluetoothStatus + "; count=" + enableBluetoothCount;
                printLogMessage(getGeneralLogInfo(null, enableMsg, LogType.Enable_Bluetooth, null, true));
            }
        } catch (Exception ex) {
            String exMsg = "failed to enable bluetooth,has exception......";
            printLogMessage(getGeneralLogInfo(null, exMsg, LogType.Enable_Bluetooth, null, false));
        }
        return bluetoothStatus;
    }

    /**
     * description:
     * 获取 bluetoothAdapter
     * @return
     */
    protected BluetoothAdapter getBluetoothAdapter() {
        // Lazily fetches the adapter again when the field is null and a context is known. The
        // state in that log comes from getBluetoothStatus while the field is still null, so it
        // always reads "null". getAdapter can itself return null on hardware without Bluetooth,
        // and any exception also leaves the result null.
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter;
        } else {
            if (mContext == null) {
                String exitMsg = "failed to get bluetooth adapter,no context.";
                LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
                printLogMessage(exitInfo);
                return mBluetoothAdapter;
            }
            try {
                String bleMsg = "get bluetooth adapter again,state=" + getBluetoothStatus();
                LogInfo exitInfo = getGeneralLogInfo(null, bleMsg, LogType.Warning_Message, null, true);
                printLogMessage(exitInfo);
                mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                return mBluetoothAdapter;
            } catch (Exception ex) {
                String bleMsg = "failed to get bluetooth adapter,has exception....";
                LogInfo exitInfo = getGeneralLogInfo(null, bleMsg, LogType.Warning_Message, null, true);
                printLogMessage(exitInfo);
                ex.printStackTrace();
                return mBluetoothAdapter;
            }
        }
    }

    /**
     * description:
     * 获取蓝牙状态
     * @return
     */
    public String getBluetoothStatus() {
        // Formats the adapter state as a number followed by T or F for isEnabled; an adapter in
        // STATE_ON (12) that is enabled gives "12(T)". It returns "null" before an adapter is
        // known and "exception" if either call throws.
        if (mBluetoothAdapter == null) {
            return "null";
        }
        try {
            String enableFlag;
            if (mBluetoothAdapter.isEnabled()) {
                enableFlag = "T";
            } else {
                enableFlag = "F";
            }
            return mBluetoothAdapter.getState()+"("+enableFlag+")";
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return "exception";
    }

    public int getScanSettingsMode() {
        return mScanSettingsMode;
    }

    /**
     * 获取当前蓝牙已配对设备
     * @return
     */
    public synchronized Set<BluetoothDevice> getSystemBondedDevices() {
        // Gives null when not initialized or when the platform call throws, and a possibly empty
        // set otherwise, so callers must handle both null and empty.
        if (mBluetoothAdapter == null) {
            BleLogger.logError("LS-BLE", "no init");
            return null;
        }
        try {
            return mBluetoothAdapter.getBondedDevices();
        } catch (Exception ex) {
            BleLogger.logError("LS-BLE", "exception of get bonded devices");
            if (BleLogger.isEnabled()) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * description:
     * 获取系统已连接蓝牙设备
     * @return
     */
    public List<BluetoothDevice> getSystemConnectedDevices() {
        try {
            if (mContext == null) {
                return null;
            }

            // Takes a fresh BluetoothManager from the context instead of the cached field and
            // lists the devices connected over the GATT profile. It gives null when there is no
            // context, no manager or an exception.
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * description:
     * 初始化蓝牙适配器
     * @return
     */
    public synchronized boolean initWithContext(Context context) {
        // A second call returns true at once, even with a different context, because the first
        // context, adapter and handler are kept.
        if (isInitialize) {
            return isInitialize;
        }

        if (context == null) {
            return false;
        }

        // The power-state fields are reset before the instance is marked initialized, so the
        // turning-on and turning-off flags start false.
        this.currentBluetoothStatus = BluetoothState.Unknown;
        this.isBluetoothTurningOff = false;
        this.isBluetoothTurningOn = false;
        this.enableBluetoothCount = 0;

        isInitialize = true;
        this.mContext = context;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // The handler runs on the main looper, so every queued GATT operation runs on the main
        // thread, in the order it was queued.
        mGattHandler = new GattHandler(this, mContext.getMainLooper());
        setScanningFlags(false);
        registerBluetoothReceiver();
        return true;
    }

    /**
     * description:
     * 检查系统主机当前状态
     * @return
     */
    public boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter != null) {
                // Needs both isEnabled() and STATE_ON, so an adapter in STATE_TURNING_ON or
                // STATE_TURNING_OFF counts as unavailable. Each false result also writes a
                // warning, and callers such as startScanning call this more than once.
                int adapterState = mBluetoothAdapter.getState();
                boolean enabled = mBluetoothAdapter.isEnabled() && (adapterState == BluetoothAdapter.STATE_ON);
                if (!enabled) {
                    String exitMsg = "bluetooth is unavailable,state=:" + adapterState + "; isEnable=" + mBluetoothAdapter.isEnabled();
                    LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
                    printLogMessage(exitInfo);
                }
                return enabled;
            } else {
                String exitMsg = "bluetooth is unavailable,no context.";
                LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
                printLogMessage(exitInfo);
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public synchronized boolean isDisableBluetoothWithCode() {
        return isBluetoothTurningOff;
    }

    /**
     * Set by enableBluetooth and cleared only when a STATE_OFF broadcast arrives, so it stays true
     * after the adapter has come on.
     */
    public synchronized boolean isEnableBluetoothWithCode() {
        return isBluetoothTurningOn;
    }

    /**
     * 如果为 true,表示当前已开始扫描
     * @return
     */
    public synchronized boolean isScanning() {
        // Reports the flag kept by startScanning and stopScanning, not whether the platform
        // scanner is really running.
        return isScanningFlags;
    }

    /**
     * description:
     * 检查是否支持低功耗蓝牙
     * @return
     */
    public boolean isSupportBLE() {
        if (mContext == null) {
            String exitMsg = "unsupported low energy,no context...";
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitInfo);
            return false;
        }

        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager == null) {
            String exitMsg = "unsupported low energy,failed to get package manager...";
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitInfo);
            return false;
        }

        // Starts true, so only a confirmed missing FEATURE_BLUETOOTH_LE gives false; an exception
        // from hasSystemFeature is logged and the method still returns true.
        boolean supportBleExceptStatus = true;
        try {
            boolean hasBleFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (!hasBleFeature) {
                supportBleExceptStatus = false;
                String exitMsg = "unsupported low energy,no system feature...";
                LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
                printLogMessage(exitInfo);
            }
        } catch (Exception ex) {
            String exitMsg = ex.toString();
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitInfo);
        }

        return supportBleExceptStatus;
    }

    /**
     * 通过扫描到的设备 MAC 判定当前设备是否已在系统配对过，
     * 如果能返回 BluetoothDevice 对象则表示当前设备已配对过。<br/>
     * @param macAddress 设备 mac 地址
     * @return
     */
    public BluetoothDevice isSystemBondedDevice(String macAddress) {
        if (mBluetoothAdapter == null) {
            return null;
        }
        // checkBluetoothAddress rejects null and lower-case addresses before the bonded set is
        // searched. The search is case-insensitive, and null means not bonded, no bonds at all, or
        // an error.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            return null;
        }

        try {
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            if ((devices != null) && (devices.size() != 0)) {
                BluetoothDevice device = null;
                for (BluetoothDevice target : devices) {
                    if (macAddress.equalsIgnoreCase(target.getAddress())) {
                        device = target;
                        break;
                    }
                }
                return device;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * description:
     * 判断指定 mac 地址设备是否已连接,如果已连接则它会返回 BluetoothDevice 对象
     * @param mac
     * @return
     */
    public BluetoothDevice isSystemConnectedDevice(String mac) {
        // The address is normalized before the search. A device matches on a case-insensitive
        // address compare; a missing connected list or no match both give null.
        mac = IBGattUtils.formatMapKey(mac);
        if (mac == null) {
            return null;
        }
        List<BluetoothDevice> connectedDevices = getSystemConnectedDevices();
        if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
            for (BluetoothDevice device : connectedDevices) {
                if (device != null) {
                    if (mac.equalsIgnoreCase(device.getAddress())) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /**
     * description:
     * 获取蓝牙搜索结果
     * @param bluetoothDevice
     * @param rssi
     * @param bytes
     */
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        // Needs non-null advertisement bytes, unlike handleScanResult, which also forwards results
        // that have no record. Any exception from building the result or from the listener is
        // caught, so one bad result does not stop later ones.
        if ((mOnScanResultsListener != null)
                && (bluetoothDevice != null)
                && (bytes != null)
                && (bluetoothDevice.getAddress() != null)) {
            try {
                BTScanResults scanResults = new BTScanResults();
                scanResults.setName(bluetoothDevice.getName());
                scanResults.setAddress(bluetoothDevice.getAddress());
                scanResults.setDevice(bluetoothDevice);
                scanResults.setRssi(rssi);
                scanResults.setScanRecord(bytes);
                scanResults.setLocalName(IBGattUtils.parseCompleteLocalName(bytes));
                mOnScanResultsListener.onScanResult(scanResults);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * description:
     * 重新连接 Gatt
     * @param bluetoothGatt
     */
    public void reconnectGatt(BluetoothGatt bluetoothGatt) {
        // A null gatt is dropped with no log and no callback, unlike the other request methods.
        if (bluetoothGatt == null) {
            return;
        }
        Message reconnectMsg = mGattHandler.obtainMessage();
        reconnectMsg.obj = bluetoothGatt;
        reconnectMsg.arg1 = MSG_RECONNECT_GATT;
        mGattHandler.sendMessage(reconnectMsg);
    }

    /**
     * description:
     * 移除已配对设备
     * @param device
     */
    public void removeBondDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        try {
            String removeMsg = "remove device bond: " + IBGattUtils.getConnectedDeviceInfo(device);
            LogInfo removeInfo = getGeneralLogInfo(null,
                    removeMsg,
                    LogType.Operating_Msg,
                    null,
                    true);
            printLogMessage(removeInfo);
            // removeBond is reached by reflection and its result is dropped; the unpairing shows
            // up only as a BOND_NONE state in the bond broadcast. Failures go to both the
            // program-exception log and the error log.
            Method removeBondMethod = device.getClass().getMethod("removeBond");
            removeBondMethod.invoke(device);
        } catch (Exception ex) {
            String exitMsg = "failed to remove device bond,has exception >>"
                    + ex.toString() + "; device" + device;
            printLogMessage(getGeneralLogInfo(null, exitMsg, LogType.Program_Exception, null, true));
            BleLogger.logError(TAG, ex.getMessage());
        }
    }

    /**
     * Calls updateBluetoothStatus under this instance's lock, so outside callers can set the state
     * that closeBluetooth and enableBluetooth set.
     */
    public synchronized void resetBluetoothStatus(BluetoothState currentStatus) {
        updateBluetoothStatus(currentStatus);
    }

    /**
     * description:
     * 重置 GattHandler，先尝试关闭再创建
     */
    public synchronized void resetGattHandler() {
        try {
            if (mContext != null) {
                if (mGattHandler != null) {
                    // Removing callbacks and messages with a null token drops every queued GATT
                    // request, so a connect or close that is still pending never runs. Nothing
                    // happens at all when no context is set.
                    mGattHandler.removeCallbacksAndMessages(null);
                    mGattHandler = null;
                }
                mGattHandler = new GattHandler(this, mContext.getMainLooper());
            }
        } catch (Exception ex) {
            String exitMsg = "faield to reset gatt handler thread,has exception ...";
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitInfo);
            ex.printStackTrace();
        }
    }

    /**
     * @param enableExtendedScan
     */
    public void setExtensionsScan(boolean enableExtendedScan) {
        // Read only when startScanning runs, so changing it does not affect a scan that is already
        // running.
        this.enableExtensions = enableExtendedScan;
    }

    /**
     * @param scanSettingsMode
     */
    public void setScanSettingsMode(int scanSettingsMode) {
        // Only the four platform scan modes are kept; any other value becomes LOW_LATENCY, not the
        // balanced default. For example, 7 gives SCAN_MODE_LOW_LATENCY.
        if ((scanSettingsMode == ScanSettings.SCAN_MODE_OPPORTUNISTIC)
                || (scanSettingsMode ==  ScanSettings.SCAN_MODE_LOW_POWER)
                || (scanSettingsMode == ScanSettings.SCAN_MODE_BALANCED)
                || (scanSettingsMode == ScanSettings.SCAN_MODE_LOW_LATENCY)) {
            this.mScanSettingsMode = scanSettingsMode;
        } else {
            this.mScanSettingsMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
    }

    public void startBluetoothDiscovery() {
        if (mBluetoothAdapter == null) {
            return;
        }
        try {
            // Starts classic discovery without setting mDiscoveryListener, so found devices go to
            // whatever listener startDiscovery last set, or to none.
            mBluetoothAdapter.startDiscovery();
        } catch (Exception ex) {
            String exitMsg = "failed to start bluetooth discovery,has exception....";
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitInfo);
            ex.printStackTrace();
        }
    }

    /**
     * 开始搜索设备
     * @param discoveryListener
     * @return
     */
    public boolean startDiscovery(DeviceListener discoveryListener) {
        // The listener is stored before the adapter check, so it stays set even when the method
        // returns false.
        mDiscoveryListener = discoveryListener;
        String exitMsg = "Start Discovery..";
        LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
        printLogMessage(exitInfo);
        if (getBluetoothAdapter() != null) {
            return getBluetoothAdapter().startDiscovery();
        }
        return false;
    }

    /**
     * 开启搜索
     * @param scanResultsListener
     * @return
     */
    public synchronized boolean startScanning(DeviceListener scanResultsListener) {
        // The null adapter in this log comes from the field, which getBluetoothAdapter has just
        // tried to fill.
        if ((scanResultsListener == null)
                || (getBluetoothAdapter() == null)) {
            String exitMsg = "failed to start scanning,is null=" + mBluetoothAdapter;
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Scan_Message, null, true);
            printLogMessage(exitInfo);
            return false;
        }
        if (isBluetoothEnabled() && isSupportBLE()) {
            // The flag and listener are set before the platform calls, so they are already in
            // place when the first result arrives.
            setScanningFlags(true);
            mOnScanResultsListener = scanResultsListener;

            // The scanner is fetched again here because getBluetoothLeScanner gives null while the
            // adapter is off. A second start with the same callback and no stop is refused by the
            // platform, which reports it through onScanFailed.
            leScanner = mBluetoothAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(mScanSettingsMode).build();
            leScanner.startScan(null, settings, leScanCallback);

            if (enableExtensions) {
                appendExtensionsScan();
            }

            String startMsg = "#IBluetoothAdapter.startScanning,"
                    + IBGattUtils.getLocationPermissionInfo(mContext)
                    + "; sdk=" + Build.VERSION.SDK_INT
                    + "; extendScan=" + enableExtensions;
            LogInfo startLog = getGeneralLogInfo(null, startMsg, LogType.Start_Scan, null, true);
            printLogMessage(startLog);
            return true;
        } else {
            // no permission
            String exitMsg = "no permission to start scan,ble status=" + isBluetoothEnabled();
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Scan_Message, null, true);
            printLogMessage(exitInfo);
            setScanningFlags(false);
            // isScanning() was just set false, so this path always returns false, for example when
            // the adapter is off.
            return isScanning();
        }
    }

    /**
     * description:
     * 停止蓝牙表面的搜索动作
     */
    public void stopBluetoothDiscovery() {
        if (mBluetoothAdapter == null) {
            return;
        }
        try {
            // Cancels classic discovery but keeps mDiscoveryListener, unlike stopDiscovery.
            mBluetoothAdapter.cancelDiscovery();
        } catch (Exception ex) {
            String exitMsg = "failed to cancel bluetooth discovery,has exception....";
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitInfo);
            ex.printStackTrace();
        }
    }

    /**
     * description:
     * 停止搜索
     */
    public void stopDiscovery() {
        // The listener is cleared first, so an ACTION_FOUND broadcast that arrives after this call
        // is dropped.
        mDiscoveryListener = null;
        String exitMsg = "Stop Discovery..";
        LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
        printLogMessage(exitInfo);
        if (getBluetoothAdapter() != null) {
            getBluetoothAdapter().cancelDiscovery();
        }
    }

    /**
     * 停止扫描
     * @return
     */
    public synchronized boolean stopScanning() {
        if (mBluetoothAdapter == null) {
            String exitMsg = "failed to stop scanning,is null...";
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Scan_Message, null, true);
            printLogMessage(exitInfo);
            isScanningFlags = false;
            return false;
        }

        if (isBluetoothEnabled() && isSupportBLE()) {
            leScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Both callbacks are stopped whether or not the extended scan was started, so a change
            // to enableExtensions between start and stop does not leave a scan running.
            leScanner.stopScan(leScanCallback);
            leScanner.stopScan(extScanCallback);
            String stopMsg = "#IBluetoothAdapter.stopScanning.sdk=" + Build.VERSION.SDK_INT;
            LogInfo stopLog = getGeneralLogInfo(null, stopMsg, LogType.Stop_Scan, null, true);
            printLogMessage(stopLog);

            setScanningFlags(false);
            return true;
        } else {
            // When the adapter is off or BLE is missing, only the flag is cleared and the method
            // returns false. The listener is kept in both paths.
            setScanningFlags(false);
            return isScanning();
        }
    }

    /**
     * description:
     * 处理蓝牙广播事件
     * @param broadcastIntent
     */
    final void handleBluetoothBroadcast(Intent broadcastIntent) {
        if (broadcastIntent == null) {
            return;
        }

        String action = broadcastIntent.getAction();
        // Dispatches on the four actions registered in registerBluetoothReceiver; any other action
        // reaches default and does nothing.
        switch (action) {
            //已搜索到的蓝牙设备
            case (BluetoothDevice.ACTION_FOUND):
                BluetoothDevice bluetoothDevice = broadcastIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device extra is passed on as it is, which may be null, and only while a
                // discovery listener is set.
                if (mDiscoveryListener != null) {
                    mDiscoveryListener.onDeviceFound(bluetoothDevice);
                }
                break;
            //搜索结束
            case (BluetoothAdapter.ACTION_DISCOVERY_FINISHED):
                BleLogger.logDebug("LS-BLE", "搜索完成");
                break;
            // A shutdown after the adapter is on again, or a start-up after it is off again, is
            // no longer the code's.
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra gives ERROR. That value, like the TURNING_ON and TURNING_OFF
                // states, matches neither branch, so no flag changes.
                int state = broadcastIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    isBluetoothTurningOff = false;
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    isBluetoothTurningOn = false;
                }
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                BluetoothDevice device = broadcastIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        BleLogger.logDebug("LS-BLE", "正在配对......" + device.getName() +"[" +device.getAddress() +"]");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        BleLogger.logDebug("LS-BLE", "配对完成......" + device.getName() +"[" +device.getAddress() +"]");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        BleLogger.logDebug("LS-BLE", "配对取消......" + device.getName() +"[" +device.getAddress() +"]");
                        break;
                }

                // Every bond change is passed to GattManager, including states outside the three
                // logged above.
                GattManager.getInstance().onBondStateChanged(device,device.getBondState());

                default:
                    break;
        }
    }

    /**
     * description:
     * 处理 gatt 连接请求
     * @param connection
     */
    final void handleGattConnectRequest(DeviceConnection connection) {
        // The device address is normalized for the listener. When an exception happens before
        // that, fromDevice stays null and the listener is told of a failure for a null device.
        String fromDevice = null;
        try {
            BluetoothDevice device = connection.getBluetoothDevice();
            BluetoothGattCallback gattCallback = connection.getGattCallback();
            boolean isAutoConnect = false;
            fromDevice = IBGattUtils.formatMapKey(device.getAddress());
            //连接指定地址的客户端
            BluetoothGatt gatt = device.connectGatt(mContext, isAutoConnect, gattCallback);
            if (gatt != null) {
                logGattConnectEvent(device.getAddress(), gattCallback, gatt, connection);
                // The cache refresh runs only on a pending retry with fewer than two failures. A
                // failure count of 0 or 1 with a retry pending refreshes, and a count of 2 does
                // not.
                if (connection.isRetryPending() && (connection.getFailureCount() < 0x02)) {
                    refreshGattService(fromDevice, gatt);
                }
                mConnectionListener.onConnectNotify(fromDevice, gatt, true);
            } else {
                String exitMsg = "#ConnectGatt.Empty=" + fromDevice;
                LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
                printLogMessage(exitInfo);
                mConnectionListener.onConnectNotify(fromDevice, null, false);
            }
        } catch (Exception ex) {
            String exitMsg = "#ConnectGatt.Exception=" + fromDevice + "; info=" + ex.toString();
            LogInfo exitInfo = getGeneralLogInfo(null, exitMsg, LogType.Warning_Message, null, true);
            printLogMessage(exitInfo);
            ex.printStackTrace();
            mConnectionListener.onConnectNotify(fromDevice, null, false);
        }
    }


    /**
     * description:
     * 处理扫描结果
     * @param callbackType
     * @param result
     */
    final void handleScanResult(int callbackType, ScanResult result) {
        // callbackType is not used, so first-match, match-lost and all-matches results are all
        // treated alike. A result without a scan record is still forwarded, with the record and
        // local name left unset.
        if ((mOnScanResultsListener != null)
                && (result != null)
                && (result.getDevice() != null)
                && (result.getDevice().getAddress() != null)) {
            try {
                BTScanResults scanResults = new BTScanResults();
                scanResults.setName(result.getDevice().getName());
                scanResults.setAddress(result.getDevice().getAddress());
                scanResults.setDevice(result.getDevice());
                scanResults.setRssi(result.getRssi());
                if ((result.getScanRecord() != null)
                        && (result.getScanRecord().getBytes() != null)) {
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    scanResults.setScanRecord(scanRecord);
                    scanResults.setLocalName(IBGattUtils.parseCompleteLocalName(scanRecord));
                }

                mOnScanResultsListener.onScanResult(scanResults);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * description:
     * 记录 gatt close 事件
     * @param bluetoothGatt
     */
    final void logGattCloseEvent(BluetoothGatt bluetoothGatt) {
        // Handles a null gatt or a gatt with no device by logging without an address. Any
        // exception is logged instead of thrown, so the close path does not fail because of
        // logging.
        try {
            LogInfo closeLog;
            if ((bluetoothGatt != null) && (bluetoothGatt.getDevice() != null)) {
                String address = bluetoothGatt.getDevice().getAddress();
                String logMsg = "close done,obj=" + IBGattUtils.getBluetoothGattObjectId(bluetoothGatt) + "; device[" + address + "]";
                closeLog = getAdvancedLogInfo(address, logMsg, LogType.Close_Gatt, null, true);
            } else {
                String logMsg = "close done,obj=" + IBGattUtils.getBluetoothGattObjectId(bluetoothGatt) + "; device=null";
                closeLog = getAdvancedLogInfo(null, logMsg, LogType.Close_Gatt, null, true);
            }
            printLogMessage(closeLog);
        } catch (Exception ignore) {
            String exMSg = "close gatt has exception...";
            printLogMessage(getAdvancedLogInfo(null, exMSg, LogType.Close_Gatt, null, true));
            ignore.printStackTrace();
        }
    }

    /**
     * description:
     * 记录连接事件
     * @param destMac
     * @param gattCallback
     * @param gattObj
     * @param failureConnection
     */
    private void logGattConnectEvent(String destMac,
                                     BluetoothGattCallback gattCallback,
                                     BluetoothGatt gattObj,
                                     DeviceConnection failureConnection) {
        // One message is written twice: to BleLogger at general debug level, and to BleLogManager
        // with a success flag that is true when a gatt exists. In handleGattConnectRequest the
        // gatt is always non-null, so that flag is true there. scanTime is the cache time
        // BTScanController holds for this address.
        String objId = IBGattUtils.getBluetoothGattObjectId(gattObj);
        boolean isConnected = gattObj != null;
        int failureCount = 0;
        boolean isRetryPending = false;
        if (failureConnection != null) {
            failureCount = failureConnection.getFailureCount();
            isRetryPending = failureConnection.isRetryPending();
        }
        String logMsg = "try to connect=" + destMac
                + ", obj=" + objId
                + ", count=" + failureCount
                + "[" + isRetryPending + "]"
                + ", scanTime=" + BTScanController.getInstance().getScanCacheTime(destMac);

        // 打印详细信息和缩减的信息
        BleLogger.log(this, logMsg, BleLogger.DEBUG_LEVEL_GENERAL);
        BleLogManager.getInstance().log(destMac,
                LogType.Connect_Device,
                isConnected,
                logMsg,
                null);
    }

    /**
     * description:
     * 记录 disconnect 事件
     * @param bluetoothGatt
     */
    final void logGattDisconnectEvent(BluetoothGatt bluetoothGatt) {
        // Same pattern as the close log: the address is used when the gatt has a device, and
        // exceptions become a log entry instead of being thrown.
        try {
            LogInfo disconnectLog;
            if ((bluetoothGatt != null) && (bluetoothGatt.getDevice() != null)) {
                String address = bluetoothGatt.getDevice().getAddress();
                String logMsg = "disconnect done,obj=" + IBGattUtils.getBluetoothGattObjectId(bluetoothGatt) + "; device=[" + address + "]";
                disconnectLog = getAdvancedLogInfo(address,
                        logMsg,
                        LogType.Cancel_Connection,
                        null,
                        true);
            } else {
                String logMsg = "disconnect done,obj=" + IBGattUtils.getBluetoothGattObjectId(bluetoothGatt);
                disconnectLog = getAdvancedLogInfo(null,
                        logMsg,
                        LogType.Cancel_Connection,
                        null,
                        true);
            }

            printLogMessage(disconnectLog);
        } catch (Exception ignore) {
            String exMsg = "cancel connection has exception...";
            printLogMessage(getAdvancedLogInfo(null,
                    exMsg,
                    LogType.Cancel_Connection,
                    null,
                    true));
            ignore.printStackTrace();
        }
    }

    /**
     * description:
     * 刷新 gatt 服务
     * @param fromDevice
     * @param bluetoothGatt
     * @return
     */
    private boolean refreshGattService(String fromDevice, BluetoothGatt bluetoothGatt) {
        // The message starts as failure text so the catch block logs a failure; it changes only
        // after invoke returns. refresh is a hidden BluetoothGatt method, reached by reflection,
        // that asks the stack to drop its cached services for the device.
        String refreshMsg = "failed to refresh gatt service,has exception...";
        try {
            Method refreshMethod = bluetoothGatt.getClass().getMethod("refresh");
            if (refreshMethod == null) {
                return false;
            }
            boolean refreshFlags = (Boolean) refreshMethod.invoke(bluetoothGatt);
            refreshMsg = "refresh service=" + IBGattUtils.getBluetoothGattObjectId(bluetoothGatt)
                    + "; device=" + fromDevice
                    + "; status=" + refreshFlags;
            LogInfo refreshLog = getGeneralLogInfo(null,
                    refreshMsg,
                    LogType.Warning_Message,
                    null,
                    true);
            printLogMessage(refreshLog);
            return refreshFlags;
        } catch (Exception ex) {
            ex.printStackTrace();
            BleLogManager.getInstance().log(null,
                    LogType.Warning_Message,
                    false,
                    refreshMsg,
                    null);
        }
        return false;
    }

    /**
     * description:
     * 注册蓝牙广播
     */
    private void registerBluetoothReceiver() {
        // Runs only from initWithContext, so the receiver is registered at most once. If
        // registration throws, no broadcasts arrive, and the turning-on and turning-off flags are
        // then never cleared.
        if (mContext == null) {
            return;
        }
        try {
            // These four actions are the ones handleBluetoothBroadcast dispatches on.
            IntentFilter bluetoothBroadcastFilter = new IntentFilter();
            bluetoothBroadcastFilter.addAction(BluetoothDevice.ACTION_FOUND);
            bluetoothBroadcastFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothBroadcastFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bluetoothBroadcastFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(this);
            mContext.registerReceiver(mBluetoothBroadcastReceiver, bluetoothBroadcastFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private synchronized void setScanningFlags(boolean flags) {
        // Synchronized like isScanning, so a reader on another thread sees the latest value.
        isScanningFlags = flags;
    }

    private synchronized void updateBluetoothStatus(BluetoothState destStatus) {
        // Returns early when the state has not changed; a null target always replaces the current
        // state.
        if ((destStatus != null) && (destStatus == this.currentBluetoothStatus)) {
            return;
        }
        this.currentBluetoothStatus = destStatus;
    }

}
