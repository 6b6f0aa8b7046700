/*
 * Runs one BLE scan shared by a device search, which reports to an OnSearchingListener, and a sync
 * scan, which reports target devices to a DeviceListener. Requests become arg1-coded messages on a
 * dedicated HandlerThread, so initController must run first, since mScanHandler is null until
 * then. The adapter scan stops only once both listeners are cleared. Each result gets a last-seen
 * time, becomes a BTDeviceInfo, is filtered by device type and goes to the listeners.
 */
package com.pridevan.plugin.ble.device.logic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.pridevan.plugin.ble.OnSearchingListener;
import com.pridevan.plugin.ble.data.BTBroadcastType;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTProtocolType;
import com.pridevan.plugin.ble.data.BTScanIntervalConfig;
import com.pridevan.plugin.ble.data.BTScanMode;
import com.pridevan.plugin.ble.data.BTScanResults;
import com.pridevan.plugin.ble.data.IBManagerConfig;
import com.pridevan.plugin.ble.device.proto.BleProtocolRegistry;
import com.pridevan.plugin.ble.link.DeviceListener;
import com.pridevan.plugin.ble.link.IBluetoothAdapter;
import com.pridevan.plugin.ble.link.gatt.IBGattUtils;
import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;
import com.pridevan.plugin.ble.link.log.LogType;
import com.pridevan.plugin.ble.utils.AddressUtils;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 扫描控制类，搜索设备与同步扫描共用一个低功耗蓝牙扫描，按扫描时长与暂停时长周期扫描
 */
public final class BTScanController extends BaseDevicePlugin
{
    /** 实例化对象，程序里面只能有一个 **/
    private static BTScanController instance = null;

    /** 扫描消息处理 **/
    Handler mScanHandler;

    /** 扫描结果缓存（key: 设备MAC），每个设备只缓存第一次的结果 **/
    Map<String, BTScanResults> mScanCacheMap = new ConcurrentHashMap<>();

    /** 设备最近一次被扫描到的时间（key: 设备MAC） **/
    private Map<String, Long> mScanTimeMap = new ConcurrentHashMap<>();

    /** 同步扫描模式 **/
    BTScanMode mScanMode;

    /** 同步扫描回调 **/
    DeviceListener mSyncScanListener;

    /** 搜索结果回调 **/
    private OnSearchingListener mSearchListener;

    /** 本次扫描已启动的次数 **/
    int scanCount;

    /** 扫描是否进行中（搜索或同步扫描） **/
    private boolean mScanWorking;

    /**
     * Set together with the type list by setScanFilter; in this class it is only printed in the
     * start-scan log.
     */
    private BTBroadcastType mBroadcastType;

    /** 需要返回的设备类型，null为全部 **/
    private List<BTDeviceType> mDeviceTypes;

    /** 同步扫描的目标设备（key: 设备广播ID） **/
    private Map<String, BTDeviceInfo> mTargetDevices;

    /**
     * Null until setScanIntervalConfig runs. While null, scan and pause times both read as 0 and
     * scans are never cycled.
     */
    private BTScanIntervalConfig mScanIntervalConfig;

    private final DeviceListener mScanResultsCallback = new ScanResultsCallback(this);

    private final Runnable mScanRestartTask = new ScanRestartTask(this);

    private BTScanController()
    {
    }

    public static synchronized BTScanController getInstance()
    {
        if (instance == null)
        {
            instance = new BTScanController();
        }
        return instance;
    }

    /**
     * 初始化
     * @param context 上下文
     */
    public void initController(Context context)
    {
        // Each call starts a new HandlerThread. Every scan message and the restart task run on its
        // looper, one at a time.
        HandlerThread handlerThread = new HandlerThread("ScanHandler");
        handlerThread.start();
        mScanHandler = new ScanMessageHandler(this, handlerThread.getLooper());
    }

    /**
     * 搜索设备
     * @param broadcastType 广播类型
     * @param deviceTypes 设备类型，null为全部
     * @param listener 搜索结果回调
     */
    public void searchDevice(BTBroadcastType broadcastType, List<BTDeviceType> deviceTypes, OnSearchingListener listener)
    {
        // The type list also limits sync-scan results, because parsingBleScanResults applies it
        // before either listener is called.
        setScanFilter(broadcastType, deviceTypes);
        mSearchListener = listener;
        startScanning();
    }

    public void stopSearch()
    {
        mSearchListener = null;
        // The shared scan keeps running while a sync scan still needs it.
        if (mSyncScanListener == null)
        {
            stopScanning();
        }
    }

    /**
     * 同步扫描
     * @param scanMode 扫描模式
     * @param listener 目标设备回调
     */
    public void startScan(BTScanMode scanMode, DeviceListener listener)
    {
        // Replaces any earlier sync listener. startScanning also restarts the shared scan and
        // resets scanCount, even when a search was already running it.
        mScanMode = scanMode;
        mSyncScanListener = listener;
        startScanning();
    }

    public void stopScan()
    {
        mSyncScanListener = null;
        // The shared scan keeps running while a search still needs it.
        if (mSearchListener == null)
        {
            stopScanning();
        }
    }

    /**
     * @return 同步扫描是否进行中；只有搜索在进行时为false，以便同步扫描能重新启动
     */
    public boolean isScanWorking()
    {
        return mScanWorking && mSyncScanListener != null;
    }

    public void setScanFilter(BTBroadcastType broadcastType, List<BTDeviceType> deviceTypes)
    {
        mBroadcastType = broadcastType;
        mDeviceTypes = deviceTypes;
    }

    public void setScanTargetDevices(Map<String, BTDeviceInfo> devices)
    {
        // Kept by reference, so later changes to the caller's map change which broadcast IDs count
        // as targets.
        mTargetDevices = devices;
    }

    public void setScanIntervalConfig(IBManagerConfig config)
    {
        // Accepts only a BTScanIntervalConfig or null; any other config type throws
        // ClassCastException here.
        mScanIntervalConfig = (BTScanIntervalConfig) config;
    }

    /**
     * 清空扫描结果与扫描时间
     */
    public void clearScanCaches()
    {
        mScanCacheMap.clear();
        mScanTimeMap.clear();
    }

    /**
     * 清空扫描结果
     */
    public void clearScanResultsCaches()
    {
        // Unlike clearScanCaches, this keeps the last-seen times, so getScanCacheTime still
        // answers afterwards.
        mScanCacheMap.clear();
    }

    /**
     * @param mac 设备MAC或广播ID
     */
    public void removeScanCaching(String mac)
    {
        mScanCacheMap.remove(getCacheKey(mac));
        mScanTimeMap.remove(getCacheKey(mac));
    }

    /**
     * @param mac 设备MAC或广播ID
     * @return 设备最近一次被扫描到的时间，没有则为0
     */
    public long getScanCacheTime(String mac)
    {
        Long time = mScanTimeMap.get(getCacheKey(mac));
        return time != null ? time : 0;
    }

    /**
     * @param mac 设备MAC或广播ID
     * @return 距离最近一次被扫描到的秒数，没有则为"0"
     */
    public String getDeviceScanCacheTime(String mac)
    {
        long time = getScanCacheTime(mac);
        return time <= 0 ? "0" : AddressUtils.formatDuration(time);
    }

    /**
     * @param mac 设备MAC或广播ID
     * @return 缓存的扫描结果
     */
    public BTScanResults getDeviceScanCache(String mac)
    {
        return mScanCacheMap.get(getCacheKey(mac));
    }

    final long getPausesTime()
    {
        return mScanIntervalConfig != null ? mScanIntervalConfig.getPausesTime() : 0;
    }

    /**
     * 处理开始扫描消息：开始一个扫描周期，或在周期结束时停止扫描并暂停
     */
    final void handleStartScanMsg()
    {
        // After stopScanning has cleared the flag, a queued start or restart run ends here without
        // touching the adapter.
        if (!mScanWorking)
        {
            return;
        }
        if (IBluetoothAdapter.getInstance().isScanning())
        {
            //扫描周期结束，暂停后重新扫描
            sendScanMessage(5);
            IBluetoothAdapter.getInstance().stopScanning();
            mScanHandler.postDelayed(mScanRestartTask, getPausesTime());
            return;
        }
        // Counts start attempts since startScanning reset it, failed ones included, for the start
        // log.
        scanCount++;
        long delayTime = getPausesTime();
        if (IBluetoothAdapter.getInstance().startScanning(mScanResultsCallback))
        {
            printLogMessage(getGeneralLogInfo(null, "start scan,count=" + scanCount + "; scanMode=" + mScanMode + "; broadcastType=" + mBroadcastType, LogType.Scan_Message, null, true));
            // Example: with scanTime 10000 and pausesTime 5000, the scan ends after 10 s and the
            // next start follows 5 s later.
            delayTime = mScanIntervalConfig != null ? mScanIntervalConfig.getScanTime() : 0;
        }
        else
        {
            //启动扫描失败
            sendScanMessage(4);
        }
        // With interval scanning the scan ends after the scan time, and a failed start is retried
        // after the pause time. Without it the scan runs until it is stopped.
        if (mScanIntervalConfig != null && mScanIntervalConfig.isEnable() && mScanIntervalConfig.getScanTime() > 0)
        {
            mScanHandler.postDelayed(mScanRestartTask, delayTime);
        }
    }

    /**
     * One Runnable serves both the end of a period and the restart, so a single removeCallbacks
     * cancels whichever is pending.
     */
    final void removeScanHandlerRunnable()
    {
        mScanHandler.removeCallbacks(mScanRestartTask);
    }

    /**
     * 扫描不到目标设备
     */
    final void handleScanEventWithoutTargetBroadcast()
    {
        if (mSyncScanListener != null)
        {
            mSyncScanListener.onNoScanResults();
        }
    }

    /**
     * 解析扫描结果，回调给搜索或同步扫描
     * @param scanResult 扫描结果
     */
    final void parsingBleScanResults(BTScanResults scanResult)
    {
        // Every raw result refreshes the last-seen time, including one that the device type filter
        // drops below.
        mScanTimeMap.put(getCacheKey(scanResult.getAddress()), System.currentTimeMillis());
        BTDeviceInfo deviceInfo = new BTDeviceInfo();
        deviceInfo.setMacAddress(scanResult.getAddress());
        deviceInfo.setBroadcastID(AddressUtils.formatAddress(scanResult.getAddress()));
        deviceInfo.setDeviceName(TextUtils.isEmpty(scanResult.getName()) ? scanResult.getLocalName() : scanResult.getName());
        deviceInfo.setRssi(scanResult.getRssi());
        deviceInfo.setScanRecord(scanResult.getScanRecord());
        deviceInfo.setBleDevice(scanResult.getDevice());
        deviceInfo.setManufactureData(HexUtils.toHexString(IBGattUtils.findAdField(scanResult.getScanRecord(), 0xFF)));
        // Must come before getProtocolType on the next line, which looks the protocol up by this
        // type.
        deviceInfo.setDeviceType(deviceInfo.getType());
        deviceInfo.setProtocolType(getProtocolType(deviceInfo.getDeviceType()));
        // A null type list passes every device. Otherwise a device whose type is not in the list
        // reaches neither listener.
        if (mDeviceTypes != null && !mDeviceTypes.contains(BTDeviceType.getDeviceType(deviceInfo.getDeviceType())))
        {
            return;
        }
        // Each listener is read into a local once, so a concurrent stop cannot null it between the
        // check and the call.
        OnSearchingListener searchListener = mSearchListener;
        if (searchListener != null)
        {
            searchListener.onSearchResults(deviceInfo);
        }
        DeviceListener syncListener = mSyncScanListener;
        // A result may reach both listeners; the sync one gets it only when its broadcast ID is a
        // key of the target map.
        if (syncListener != null && mTargetDevices != null && mTargetDevices.containsKey(deviceInfo.getBroadcastID()))
        {
            syncListener.onTargetDeviceFound(deviceInfo.getProtocolType(), deviceInfo);
        }
    }

    private void startScanning()
    {
        // Set before the messages are queued, so handleStartScanMsg does not discard the start as
        // stopped.
        mScanWorking = true;
        scanCount = 0;
        // A running scan is stopped and started again, so that it also serves the new listener.
        sendScanMessage(2);
        sendScanMessage(1);
    }

    private void stopScanning()
    {
        // Clearing the flag first makes any start or restart still queued return at once in
        // handleStartScanMsg.
        mScanWorking = false;
        sendScanMessage(2);
    }

    /**
     * @param code 1 start, 2 stop, 4 failed start and 5 end of a scan cycle, as handled by
     *             ScanMessageHandler
     */
    private void sendScanMessage(int code)
    {
        final Message message = mScanHandler.obtainMessage();
        message.arg1 = code;
        mScanHandler.sendMessage(message);
    }

    /**
     * 缓存的key与ScanMessageHandler一致：大写带冒号的MAC
     */
    private static String getCacheKey(String mac)
    {
        return mac == null ? "" : IBGattUtils.formatMapKey(mac);
    }

    /**
     * 设备类型对应的已注册协议
     */
    private static String getProtocolType(int deviceType)
    {
        // The registry is queried with the type's decimal text; for example, type 12 is looked up
        // as "12".
        List services = BleProtocolRegistry.getInstance().getServiceUuidsForType(String.valueOf(deviceType));
        if (services == null || services.isEmpty())
        {
            return BTProtocolType.Unknown.toString();
        }
        // Only the first service UUID decides the protocol. String.valueOf yields the text "null"
        // when that UUID has no entry in protocolServiceMap.
        return String.valueOf(BleProtocolRegistry.protocolServiceMap.get(services.get(0)));
    }
}
