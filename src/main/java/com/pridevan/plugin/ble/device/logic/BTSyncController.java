/*
 * Coordinates data syncing for a set of registered Bluetooth LE devices. Callers add devices and
 * then start the service, which reuses, switches or opens GATT connections, or scans and connects
 * when a registered device is seen advertising. Devices live in a shared map keyed by uppercase
 * MAC without colons. One status value (Free or Syncing) and a stop flag gate every automatic scan
 * and reconnect. Scan outcomes, connection changes and device data arrive as handler messages on
 * the GATT client manager's handler thread; they are dispatched by kind, and results reach the app
 * through the registered sync listener.
 */
package com.pridevan.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pridevan.plugin.ble.OnSyncingListener;
import com.pridevan.plugin.ble.data.BTBroadcastType;
import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTHandlerMsg;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.data.BTScanMode;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.link.DeviceListener;
import com.pridevan.plugin.ble.link.IBluetoothAdapter;
import com.pridevan.plugin.ble.link.gatt.ConnectMode;
import com.pridevan.plugin.ble.link.gatt.ConnectionListener;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;
import com.pridevan.plugin.ble.link.log.BleLogManager;
import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogType;
import com.pridevan.plugin.ble.device.proto.BleProtocolRegistry;
import com.pridevan.plugin.ble.utils.AddressUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Single process-wide controller; the private constructor means instances come only from
 * getInstance.
 */
public final class BTSyncController extends BaseDevicePlugin {

    /**
     * Message kinds that handleSyncMessage compares against the incoming message, so senders must
     * use these same numbers.
     */
    static final int MSG_CALL_BACK_DEVICE_INFO = 7;
    static final int MSG_CONNECTION_STATUS = 5;
    static final int MSG_MEASURE_DATA = 2;
    static final int MSG_MEASURE_DATA_DEVICE = 8;
    static final int MSG_SCAN_FAILURE = 3;
    static final int MSG_SCAN_RESULTS = 1;
    private static BTSyncController mSyncController;
    /**
     * Set by stopDataSyncService and cleared by startDataSyncService; while true, restartDataSync
     * refuses to rescan even if the status still reads Syncing.
     */
    private boolean isStopDataReceived;
    /**
     * Reassigned to ALL on every startupDataSync and passed to the scan controller as its filter.
     */
    private BTBroadcastType mBroadcastType;
    /**
     * Replaced by connectDevice, registerDataSyncListener and startDataSyncService; when it is
     * null, callbacks are skipped or only logged.
     */
    private OnSyncingListener mOnSyncingListener;
    /**
     * Scan and GATT callbacks are bound to this controller at construction.
     */
    private DeviceListener scanResultsListener = new SyncScanCallback(this);
    private ConnectionListener mGattHandlerListener = new SyncGattCallback(this);
    /**
     * Read and written only through the synchronized accessors; startDataSyncService proceeds only
     * from Free.
     */
    private BTManagerStatus mSyncStatus = BTManagerStatus.Free;
    /**
     * 勾选过的设备类型
     **/
    private List<BTDeviceType> mDeviceTypes = new ArrayList<>();
    /**
     * Bound to the looper of GattClientManager's handler thread, so sync messages run there one at
     * a time; because it is built during construction, that manager's thread must exist when
     * getInstance is first called.
     */
    Handler mSyncHandler = new SyncHandler(this, GattClientManager.getInstance().getHandlerThread().getLooper());
    /**
     * Incremented by restartDataSyncService and used only in its log text.
     */
    private int restartServiceCount = 0;
    /**
     * 需要扫描的设备信息
     **/
    private ConcurrentSkipListMap<String, BTDeviceInfo> mDeviceMap = new ConcurrentSkipListMap<>();

    private BTSyncController() {
    }

    /**
     * 添加扫描设备类型
     */
    private boolean addScanDeviceType(BTDeviceType deviceType) {
        // Null or Unknown types return false, so addDevice reports false for such a device even
        // though it has already been stored.
        if (deviceType == null || deviceType == BTDeviceType.Unknown) {
            return false;
        }
        if (mDeviceTypes != null) {
            // A type already in the list is not added twice, but the method still returns true.
            if (!mDeviceTypes.contains(deviceType)) {
                mDeviceTypes.add(deviceType);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only IDeviceData objects reach the listener; other non-null objects are logged and dropped.
     * Exceptions from toString or from the listener are caught and logged, so the handler thread
     * keeps processing messages.
     */
    private void callbackData(String mac, Object data) {
        if (mOnSyncingListener == null) {
            printLogMessage(getGeneralLogInfo(null, "failed to callback device data,no listener...", LogType.Warning_Message, null, false));
            return;
        }
        if (data != null) {
            try {
                printLogMessage(getGeneralLogInfo(mac, "#" + data.toString(), LogType.Callback_Msg, null, true));
                if (data instanceof IDeviceData) {
                    this.mOnSyncingListener.onDeviceDataUpdate(mac, (IDeviceData) data);
                }
            } catch (Exception e) {
                printLogMessage(getGeneralLogInfo(null, "failed to parse measure data,has exception...data obj >> {" + data.toString() + "}; exception obj >> { " + e.toString() + " }", LogType.Warning_Message, null, true));
                e.printStackTrace();
            }
        } else {
            printLogMessage(getGeneralLogInfo(null, "failed to callback device data,no data...", LogType.Warning_Message, null, false));
        }
    }

    final void callbackDeviceConnectState(String mac, BTConnectState state) {
        // Addresses that normalizeAddress turns into null are dropped, while the listener receives
        // the original mac string rather than the normalized one.
        String value = AddressUtils.normalizeAddress(mac);
        if (value == null || this.mOnSyncingListener == null) {
            return;
        }
        printLogMessage(getGeneralLogInfo(mac, "onStateChanged=" + state + "; mac=" + mac, LogType.Callback_Msg, null, true));
        this.mOnSyncingListener.onStateChanged(mac, state);
    }

    /**
     * 获取有效设备
     */
    private BTDeviceInfo findTargetDevice(String mac) {
        BTDeviceInfo deviceInfo = null;
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        NavigableSet<String> keys;
        if (mDeviceMap == null || mDeviceMap.size() == 0) {
            return null;
        } else {
            keys = this.mDeviceMap.keySet();
            // Colons are removed but case is kept, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            // That fails contains on the key "AABBCCDDEEFF" but passes equalsIgnoreCase. The first
            // match in ascending key order wins.
            String macWithoutColons = mac.replace(":", "");
            for (String key : keys) {
                if (key == null) {
                    continue;
                }
                if (key.contains(macWithoutColons) || key.equalsIgnoreCase(macWithoutColons)) {
                    deviceInfo = this.mDeviceMap.get(key);
                    break;
                }
            }
            return deviceInfo;
        }
    }

    /**
     * 从缓存列表中查找设备，查找条件:设备广播ID中是否包含
     */
    private BTDeviceInfo findTargetDeviceFromMap(BTDeviceInfo deviceInfo) {
        BTDeviceInfo targetDevice = null;
        if (this.mDeviceMap != null && this.mDeviceMap.size() > 0) {
            Iterator<String> keyIterator = this.mDeviceMap.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                // The device type is numeric (handleScanResults compares it with 0), so this
                // concatenates; for example, type 3 and ID "AABB" give "3AABB". The result is
                // never null, so only the broadcast ID check can reject.
                String keyValue = deviceInfo.getDeviceType() + deviceInfo.getBroadcastID();
                // Because addDevice uses the broadcast ID itself as the key, an exact key also
                // satisfies contains. The first key in ascending order that matches is returned.
                if (keyValue != null && (deviceInfo.getBroadcastID() != null && (key.contains(deviceInfo.getBroadcastID()) || key.contains(keyValue)))) {
                    BleLogger.log(this, "success to get device from map with key=" + key, BleLogger.DEBUG_LEVEL_SUPREME);
                    targetDevice = this.mDeviceMap.get(key);
                    break;
                }
            }
        }
        if (targetDevice == null) {
            BleLogger.log(this, "find device by broacast name(" + deviceInfo.getBroadcastID() + ") has device ? no", BleLogger.DEBUG_LEVEL_SUPREME);
        }
        return targetDevice;
    }

    /**
     * The synchronized method and the inner block both lock the class object; the instance is
     * created lazily on first call.
     */
    public static synchronized BTSyncController getInstance() {
        synchronized (BTSyncController.class) {
            if (mSyncController == null) {
                mSyncController = new BTSyncController();
            }
            return mSyncController;
        }
    }

    /**
     * Falls back to a direct connection when scanning fails. validDevice is reset to null after
     * each rejected entry, so a non-null value after the loop is the first device in key order
     * that the protocol registry accepts and that has no GATT client yet.
     */
    private void handleScanFailure() {
        if (mDeviceMap != null && mDeviceMap.size() != 0) {
            BTDeviceInfo validDevice = null;
            for (Map.Entry<String, BTDeviceInfo> entry : mDeviceMap.entrySet()) {
                validDevice = entry.getValue();
                if (BleProtocolRegistry.getInstance().acceptDevice(validDevice) && !GattClientManager.getInstance().hasClient(validDevice.getBroadcastID())) {
                    break;
                }
                validDevice = null;
            }
            if (validDevice != null) {
                // Scanning is stopped before connecting, and the current listener is passed along
                // so connectDevice keeps it.
                BTScanController.getInstance().stopScan();
                connectDevice(validDevice, this.mOnSyncingListener);
            }
        }
    }

    private void handleScanResults(BTDeviceInfo deviceInfo) {
        BTManagerStatus status = getManagerStatus();
        // Scan results are ignored unless syncing, so callbacks arriving after a stop do nothing.
        if (status == BTManagerStatus.Syncing) {
            String broadcastId = deviceInfo.getBroadcastID();
            String mac = deviceInfo.getMacAddress();
            // At most one GATT client is created per broadcast ID; an advertisement from an
            // already-connected device is only logged.
            if (GattClientManager.getInstance().hasClient(broadcastId)) {
                printLogMessage(getGeneralLogInfo(mac, "no permission to connect again with scan results,mac=" + broadcastId + ";protocol=" + deviceInfo.getProtocolType(), LogType.Scan_Message, null, true));
                return;
            }
            BTDeviceInfo targetDevice = findTargetDeviceFromMap(deviceInfo);
            if (targetDevice != null) {
                // The advertised type is copied only when positive, so 0 leaves the registered
                // type. Name, MAC and manufacturer data are always overwritten, while the protocol
                // changes only when the advertised one is non-empty.
                if (deviceInfo.getDeviceType() > 0) {
                    targetDevice.setDeviceType(deviceInfo.getDeviceType());
                }
                targetDevice.setDeviceName(deviceInfo.getDeviceName());
                targetDevice.setMacAddress(deviceInfo.getMacAddress());
                targetDevice.setManufactureData(deviceInfo.getManufactureData());
                if (deviceInfo.getProtocolType() != null && deviceInfo.getProtocolType().length() > 0) {
                    String protocolChange = "source protocol=" + targetDevice.getProtocolType() + ";target protcol=" + deviceInfo.getProtocolType();
                    BleLogManager.getInstance().log(deviceInfo.getMacAddress(), LogType.Reset_Protocol, true, protocolChange, null);
                    targetDevice.setProtocolType(deviceInfo.getProtocolType());
                }
                // Scanning stops before the client is created; restartDataSync later resumes
                // scanning if other registered devices still lack clients.
                BTScanController.getInstance().stopScan();
                GattClientManager.getInstance().createClient(targetDevice, ConnectMode.Sync, this.mGattHandlerListener);
            }
        }
    }

    final void restartDataSync(boolean isRestart) {

        // handleSyncMessage calls this with false on every connection-status message.
        if (this.isStopDataReceived || getManagerStatus() != BTManagerStatus.Syncing) {
            printLogMessage(getGeneralLogInfo(null, "no permission to restart sync service,task stopped!", LogType.Warning_Message, null, true));
            return;
        }
        int clientsSize = GattClientManager.getInstance().getGattClients().size();
        int devicesMapSize = this.mDeviceMap.size();
        // Equal counts are taken to mean every registered device has a client, so nothing is
        // scanned. Only sizes are compared, not which devices the clients belong to.
        if (clientsSize == devicesMapSize) {
            printLogMessage(getGeneralLogInfo(null, "suspend sync scan task,devices=" + devicesMapSize + ",client=" + clientsSize + "{" + GattClientManager.getInstance().getGattClients().keySet() + "}", LogType.Warning_Message, null, true));
            return;
        }
        // With more than one registered device, scanning resumes at once. With one device it
        // resumes only when isRestart is true, and with zero devices nothing happens.
        if (devicesMapSize > 1) {
            printLogMessage(getGeneralLogInfo(null, "scan other devices,devices=" + devicesMapSize + ",client=" + clientsSize + "{" + GattClientManager.getInstance().getGattClients().keySet() + "}", LogType.Warning_Message, null, true));
            startupDataSync();
        } else if (isRestart && devicesMapSize == 1) {
            try {
                // Blocks the calling thread for five seconds. The stop flag and status are checked
                // again afterward because the service may have been stopped during the wait.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.isStopDataReceived || getManagerStatus() != BTManagerStatus.Syncing) {
                printLogMessage(getGeneralLogInfo(null, "no permission to restart sync service,task stopped.", LogType.Warning_Message, null, true));
                return;
            }
            printLogMessage(getGeneralLogInfo(null, "scan other devices,devices=" + devicesMapSize + ",client=" + clientsSize + "{" + GattClientManager.getInstance().getGattClients().keySet() + "}", LogType.Warning_Message, null, true));
            startupDataSync();
        }
    }

    /**
     * 启动测量服务
     */
    private synchronized boolean startupDataSync() {
        // Synchronized so a restart from the handler thread and an app call cannot interleave
        // their setup.
        if (!IBluetoothAdapter.getInstance().isBluetoothEnabled()) {
            printLogMessage(getGeneralLogInfo(null, "failed to startup syncing service,bluetooth unavailable..", LogType.Warning_Message, null, true));
            return false;
        }
        BTManagerStatus status = getManagerStatus();
        // If a scan is already running under Syncing, returns true without reconfiguring the
        // filter or targets.
        if (status == BTManagerStatus.Syncing && BTScanController.getInstance().isScanWorking()) {
            printLogMessage(getGeneralLogInfo(null, "try to startup syncing service again,isScanning.....", LogType.Warning_Message, null, true));
            return true;
        }
        // The status is set here as well because restartDataSync reaches this method without going
        // through startDataSyncService.
        setManagerStatus(BTManagerStatus.Syncing, "startupDataSync");
        this.mBroadcastType = BTBroadcastType.ALL;
        BTScanController.getInstance().setScanFilter(this.mBroadcastType, null);
        BTScanController.getInstance().setScanTargetDevices(this.mDeviceMap);

        // Connections opened in Pair mode are switched to Sync with this controller's listener. If
        // at least one is switched, the method returns without scanning, even when other
        // registered devices have no connection.
        if (mDeviceMap != null && mDeviceMap.size() > 0) {
            Map<String, DeviceConnection> gattMap = GattClientManager.getInstance().getGattClients();
            if (gattMap != null && gattMap.size() > 0) {
                int switchedClients = 0;
                Iterator<String> keyIterator = gattMap.keySet().iterator();
                while (keyIterator.hasNext()) {
                    DeviceConnection deviceConnection = gattMap.get(keyIterator.next());
                    if (deviceConnection.getConnectMode() == ConnectMode.Pair) {
                        switchedClients++;
                        deviceConnection.updateConnectMode(ConnectMode.Sync, this.mGattHandlerListener);
                    }
                }
                if (switchedClients > 0) {
                    return true;
                }
            }
        }
        // If the protocol registry yields no devices for the map, it falls back to scanning for
        // all registered devices.
        List<BTDeviceInfo> deviceInfos = BleProtocolRegistry.getInstance().filterByProtocol(this.mDeviceMap);
        if (deviceInfos == null || deviceInfos.size() == 0) {
            printLogMessage(getGeneralLogInfo(null, "startup syncing service:" + this.mDeviceMap.size() + "{" + this.mDeviceMap.keySet() + "}", LogType.Operating_Msg, null, true));
            BTScanController.getInstance().startScan(BTScanMode.DeviceSync, this.scanResultsListener);
            return true;
        } else {
            // Devices that the registry reports as already connected get a Sync client directly,
            // without a scan.
            List<BTDeviceInfo> systemDeviceInfos = BleProtocolRegistry.getInstance().matchConnectedDevices(deviceInfos);
            if (systemDeviceInfos == null || systemDeviceInfos.size() == 0) {
                printLogMessage(getGeneralLogInfo(null, "#Not Connected Devices, startup syncing service:" + this.mDeviceMap.size() + "{" + this.mDeviceMap.keySet() + "}", LogType.Operating_Msg, null, true));
                BTScanController.getInstance().startScan(BTScanMode.DeviceSync, this.scanResultsListener);
            } else {
                BTDeviceInfo systemDevice;
                Iterator<BTDeviceInfo> deviceIterator = systemDeviceInfos.iterator();
                while (deviceIterator.hasNext()) {
                    systemDevice = deviceIterator.next();
                    printLogMessage(getGeneralLogInfo(null, "#onSystemConnected=" + systemDevice.getMacAddress(), LogType.Operating_Msg, null, true));
                    GattClientManager.getInstance().createClient(systemDevice, ConnectMode.Sync, this.mGattHandlerListener);
                }
                // Scanning continues only when some registered devices were not matched; for
                // example, 3 registered and 2 matched still scans for the third. Every branch past
                // the Bluetooth check returns true.
                if (this.mDeviceMap.size() != systemDeviceInfos.size()) {
                    printLogMessage(getGeneralLogInfo(null, "#scan other device advertising....", LogType.Operating_Msg, null, true));
                    BTScanController.getInstance().startScan(BTScanMode.DeviceSync, this.scanResultsListener);
                }
            }
            return true;
        }
    }

    /**
     * 添加设备
     */
    public boolean addDevice(BTDeviceInfo deviceInfo) {
        // A device needs a MAC address; entries without one are rejected before any map change.
        if (deviceInfo == null || deviceInfo.getMacAddress() == null || this.mDeviceMap == null) {
            printLogMessage(getPrintLogInfo("failed to add measure device,is null..", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        }
        // Uppercasing makes the key case-insensitive; for example, "aa:bb:cc:dd:ee:ff" is stored
        // under "AABBCCDDEEFF", which also becomes the broadcast ID.
        if (!(deviceInfo.getMacAddress() == null || deviceInfo.getMacAddress().length() <= 0)) {
            deviceInfo.setMacAddress(deviceInfo.getMacAddress().toUpperCase());
        }

        String deviceKey;
        deviceKey = deviceInfo.getMacAddress().replace(":", "");

        deviceInfo.setBroadcastID(deviceKey);

        // Adding the same MAC again replaces the earlier entry.
        if (this.mDeviceMap.containsKey(deviceKey)) {
            this.mDeviceMap.remove(deviceKey);
        }
        this.mDeviceMap.put(deviceKey, deviceInfo);
        printLogMessage(getGeneralLogInfo(null, "add device" + deviceInfo.getDeviceSimplifyInfo() + "; forKey=" + deviceKey, LogType.Add_Device, null, true));
        // The return value reflects only whether the device type was accepted, not whether the
        // device was stored.
        return addScanDeviceType(BTDeviceType.getDeviceType(deviceInfo.getDeviceType()));
    }

    /**
     * 清空所有配对列表
     */
    public boolean clearDevices() {
        // All GATT clients are disconnected only when the map holds devices. The type list is
        // always reset, and the result is always true.
        if (this.mDeviceMap != null && this.mDeviceMap.size() > 0) {
            printLogMessage(getGeneralLogInfo(null, "clear device maps=" + this.mDeviceMap.size() + "{" + this.mDeviceMap.keySet() + "}", LogType.Warning_Message, null, true));
            GattClientManager.getInstance().disconnectAll();
            this.mDeviceMap.clear();
        }
        this.mDeviceTypes = new ArrayList<>();
        return true;
    }

    /**
     * 连接设备
     */
    public void connectDevice(BTDeviceInfo deviceInfo, OnSyncingListener listener) {
        // Requires a protocol type and a MAC. The broadcast ID is not checked here but is used for
        // the duplicate-client check.
        if (deviceInfo == null || deviceInfo.getProtocolType() == null || deviceInfo.getMacAddress() == null) {
            printLogMessage(getGeneralLogInfo(null, "no permission to connect device,info invalid...", LogType.Warning_Message, null, true));
            return;
        }
        // The listener is replaced even when the connection is then skipped as a duplicate.
        this.mOnSyncingListener = listener;
        String broadcastId = deviceInfo.getBroadcastID();
        if (GattClientManager.getInstance().hasClient(broadcastId)) {
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), "no permission to connect again,forDevice=" + broadcastId, LogType.Warning_Message, null, true));
        } else {
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), "connect device without scan process,mac=" + deviceInfo.getMacAddress() + "; protocol=" + deviceInfo.getProtocolType(), LogType.Warning_Message, null, true));
            GattClientManager.getInstance().createClient(deviceInfo, ConnectMode.Sync, this.mGattHandlerListener);
        }
    }

    /**
     * Get the Paired device maps.
     *
     * @return NavigableMap Paired device maps
     */
    public ConcurrentSkipListMap<String, BTDeviceInfo> getDeviceMap() {
        // Returns the internal map itself, so changes made by the caller alter this controller's
        // registered devices.
        return this.mDeviceMap;
    }

    public synchronized BTManagerStatus getManagerStatus() {
        return this.mSyncStatus;
    }

    public Handler getSyncHandler() {
        return this.mSyncHandler;
    }

    /**
     * Device info is reported under its broadcast ID, and measurement data under the MAC carried
     * in the message.
     */
    protected void handleSyncMessage(Message msg) {
        if (msg == null) {
            printLogMessage(getGeneralLogInfo(null, "failed to callback measure data,obj is null...; msg=" + msg + "; data callback=" + this.mOnSyncingListener, LogType.Warning_Message, null, false));
            return;
        }
        // The message kind travels in arg1, not in what. Scan results and device-info callbacks
        // are only handled when obj is present.
        if (MSG_SCAN_RESULTS == msg.arg1 && msg.obj != null) {
            handleScanResults((BTDeviceInfo) msg.obj);
        } else if (MSG_SCAN_FAILURE == msg.arg1) {
            handleScanFailure();
        } else if (MSG_CONNECTION_STATUS == msg.arg1 && msg.obj != null && (msg.obj instanceof BTHandlerMsg)) {
            // Any connection-status message triggers a rescan check without the delay, so with a
            // single device nothing is rescanned from here.
            restartDataSync(false);
        } else if (MSG_CALL_BACK_DEVICE_INFO == msg.arg1 && msg.obj != null && (msg.obj instanceof BTDeviceInfo) && this.mOnSyncingListener != null) {
            BTDeviceInfo deviceInfo = (BTDeviceInfo) msg.obj;
            this.mOnSyncingListener.onDeviceInfoUpdate(deviceInfo.getBroadcastID(), deviceInfo);
        } else if (MSG_MEASURE_DATA_DEVICE == msg.arg1 && msg.obj != null) {
            BTHandlerMsg handlerMsg = (BTHandlerMsg) msg.obj;
            callbackData(handlerMsg.getMacAddress(), handlerMsg.getData());
        }
    }

    public void registerDataSyncListener(OnSyncingListener measureListener) {
        // Replaces the listener without changing the status or starting anything.
        this.mOnSyncingListener = measureListener;
    }

    public boolean removeDevice(String mac) {
        if (mac == null || mac.length() == 0 || this.mDeviceMap == null) {
            return false;
        }
        if (this.mDeviceMap.size() == 0) {
            return false;
        }
        NavigableSet<String> keys = this.mDeviceMap.keySet();
        // Normalized the same way as addDevice keys. If no key contains it, targetKey stays the
        // normalized MAC, and a missing entry makes the method return false.
        String normalizedMac = mac.toUpperCase().replace(":", "");
        String targetKey = normalizedMac;
        for (String key : keys) {
            if (key.contains(normalizedMac) || key.equalsIgnoreCase(normalizedMac)) {
                targetKey = key;
                break;
            }
        }
        BTDeviceInfo removedDevice = this.mDeviceMap.remove(targetKey);
        if (removedDevice == null) {
            return false;
        }
        printLogMessage(getGeneralLogInfo(normalizedMac, "remove device with mac=" + normalizedMac, LogType.Warning_Message, null, true));
        // The client and log worker are removed by the normalized MAC, which matches the key
        // format used when the device was added.
        GattClientManager.getInstance().removeClient(normalizedMac);
        BleLogManager.getInstance().removeWorker(normalizedMac);
        return true;
    }

    public void restartDataSyncService() {
        // Without a listener the service is stopped and not restarted.
        if (this.mOnSyncingListener == null) {
            printLogMessage(getGeneralLogInfo(null, "failed to restart data sync service,no listener.", LogType.Warning_Message, null, false));
            stopDataSyncService();
            return;
        }
        this.restartServiceCount++;
        printLogMessage(getGeneralLogInfo(null, "restart data sync service,count >>" + this.restartServiceCount, LogType.Warning_Message, null, true));
        // The stop comes first because it sets the status to Free, which startDataSyncService
        // requires.
        stopDataSyncService();
        startDataSyncService(this.mOnSyncingListener);
    }

    public synchronized void setManagerStatus(BTManagerStatus status, String operation) {
        // Logs the old status, the new status and the caller-supplied operation label before
        // switching.
        printLogMessage(getGeneralLogInfo(null, "#onSyncStateUpdate=" + this.mSyncStatus + ", to=" + status + "; from=" + operation, LogType.Warning_Message, null, true));
        this.mSyncStatus = status;
    }

    public boolean startDataSyncService(OnSyncingListener measureListener) {
        // A null listener forces the status to Free and the call fails.
        if (measureListener == null) {
            setManagerStatus(BTManagerStatus.Free, "App.startDataSyncService");
            printLogMessage(getGeneralLogInfo(null, "failed to start sync service,no listener...", LogType.Warning_Message, null, true));
            return false;
        }
        BTManagerStatus status = getManagerStatus();
        // Starting succeeds only from Free, so a second call while syncing returns false.
        if (status != BTManagerStatus.Free) {
            printLogMessage(getGeneralLogInfo(null, "failed to start sync service,state error=" + status, LogType.Warning_Message, null, true));
            return false;
        }
        setManagerStatus(BTManagerStatus.Syncing, "App.startDataSyncService");
        this.mOnSyncingListener = measureListener;
        // The stop flag is cleared before startupDataSync so later restartDataSync calls are
        // allowed.
        this.isStopDataReceived = false;
        if (this.mDeviceMap != null) {
            // Creates a log worker for each registered device key before scanning begins.
            BleLogManager.getInstance().createWorkers(this.mDeviceMap.keySet());
            BleLogManager.getInstance().flushWorkers();
        }
        printLogMessage(getGeneralLogInfo(null, "start data syncing service now...", LogType.Start_Service, null, true));
        return startupDataSync();
    }

    public boolean stopDataSyncService() {
        BTManagerStatus status = getManagerStatus();
        // A repeat stop returns true without tearing down again. A Free status with the flag still
        // false, as before the first start, still runs the teardown.
        if (status == BTManagerStatus.Free && this.isStopDataReceived) {
            return true;
        }
        this.isStopDataReceived = true;
        // The status becomes Free before scanning and connections are torn down, so scan results
        // or status messages arriving meanwhile are ignored by handleScanResults and
        // restartDataSync.
        setManagerStatus(BTManagerStatus.Free, "App.stopDataSyncService");
        printLogMessage(getGeneralLogInfo(null, "stop sync service now,state=" + status + ", isStop=" + this.isStopDataReceived, LogType.Stop_Service, null, true));
        BTScanController.getInstance().stopScan();
        GattClientManager.getInstance().disconnectAll();
        GattManager.getInstance().clearConnectQueue();

        return true;
    }
}
