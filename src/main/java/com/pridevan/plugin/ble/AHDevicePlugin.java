/*
 * Keeps one process-wide plugin object that most calls require to be initialized first, then hands
 * work to singleton controllers. Scanning goes to BTScanController, the paired-device list and
 * sync service go to BTSyncController, connection lookups go to GattClientManager and setting
 * writes go to SettingPushController. initPlugin must succeed before most other methods do
 * anything. After it, registerReceiver routes adapter, ACL and screen broadcasts into an
 * AdapterStateRegistry built around the plugin's listener. Adapter state values enter through
 * analyseBluetoothStatus, which tracks them in currentBluetoothState to drop repeats and to
 * restart a running sync once Bluetooth is back on. That restart can be delayed by
 * mConnectionConfig.
 */
package com.pridevan.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pridevan.plugin.ble.data.BTBroadcastType;
import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTConnectionConfig;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.data.BTLoggerConfig;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.data.BTOtaProfilesConfig;
import com.pridevan.plugin.ble.data.BTScanFilter;
import com.pridevan.plugin.ble.data.BTScanIntervalConfig;
import com.pridevan.plugin.ble.data.IBManagerConfig;
import com.pridevan.plugin.ble.data.IDeviceSetting;
import com.pridevan.plugin.ble.device.logic.BTScanController;
import com.pridevan.plugin.ble.device.logic.BTSyncController;
import com.pridevan.plugin.ble.device.logic.GattClientManager;
import com.pridevan.plugin.ble.device.logic.SettingPushController;
import com.pridevan.plugin.ble.device.logic.push.PushMessage;
import com.pridevan.plugin.ble.device.proto.BleProtocolRegistry;
import com.pridevan.plugin.ble.device.proto.aoj.AojEcCrypto;
import com.pridevan.plugin.ble.link.BleBroadcastListener;
import com.pridevan.plugin.ble.link.BtOperationType;
import com.pridevan.plugin.ble.link.IBluetoothAdapter;
import com.pridevan.plugin.ble.link.AdapterStateRegistry;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;
import com.pridevan.plugin.ble.link.log.BleLogManager;
import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.DebugLogWriter;
import com.pridevan.plugin.ble.link.log.LogType;
import com.pridevan.plugin.ble.utils.AddressUtils;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AHDevicePlugin extends BaseDevicePlugin implements IDevicePluginAbility  {
    /**
     * Set true only at the end of a successful initPlugin, and nothing here sets it back to false
     * afterwards. Most public methods check it and refuse or log when it is false.
     */
    protected boolean initFlag;

    /*初始化上下文*/
    private static Context mAppContext;
    /*实例*/
    private static AHDevicePlugin mPlugin;
    /*蓝牙状态*/
    public static int currentBluetoothState;
    /*蓝牙状态广播器监听*/
    private boolean isRegisterBleStateReceiver;


    /**
     * Created in initPlugin and replaced whenever setManagerConfig receives a BTConnectionConfig.
     * Only its delay time is read, in handleBluetoothStateOn, to decide how long to wait before
     * restarting sync.
     */
    private BTConnectionConfig mConnectionConfig;

    /**
     * Built in initPlugin around mBleBroadcastListener, so it exists only after a successful init.
     * It is registered with the caller's context and unregistered through mAppContext.
     */
    private AdapterStateRegistry mBleStateBroadcastReceiver;

    /**
     * Created with the field initializers, before initPlugin runs. It is the listener that
     * initPlugin hands to the broadcast receiver.
     */
    private BleBroadcastListener mBleBroadcastListener = new BleBroadcastHandler(this);




    /**
     * Private so that getInstance is the only way to obtain the plugin.
     */
    private AHDevicePlugin() {}

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public synchronized static AHDevicePlugin getInstance() {
        if (mPlugin == null) {
            mPlugin = new AHDevicePlugin();
        }
        return mPlugin;
    }

    @Override
    public boolean initPlugin(Context context) {
        /**保证SDK初始化唯一性*/
        if (initFlag) {
            // Repeat calls succeed without touching the controllers again, so a different context
            // passed later is ignored.
            return true;
        }
        // API 18 (JELLY_BEAN_MR2) is the first platform level with the BLE central APIs, so older
        // devices and a null context fail and leave the flag false.
        if (context == null || AddressUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            printLogMessage(getPrintLogInfo("failed to init LSBluetoothManager,unsupported:" + AddressUtils.getSdkVersion(), BleLogger.DEBUG_LEVEL_GENERAL));
            initFlag = false;
            return false;
        }

        // Stored as passed, not converted to an application context. registerMessageService and
        // unregisterReceiver use it later.
        mAppContext = context;

        BleLogger.init(context);

        /*初始化静态数据*/
        currentBluetoothState = DEFAULT_BLUETOOTH_STATE;
        // The 255 default stored just above matches none of the BluetoothAdapter STATE_ constants.
        // The first STATE_ON or STATE_OFF is therefore never dropped as a repeat, and the first
        // STATE_ON does not restart sync.
        isRegisterBleStateReceiver = false;

        mBleStateBroadcastReceiver = new AdapterStateRegistry(mBleBroadcastListener);

        /*初始化连接模块*/
        GattClientManager.getInstance().initController(context);
        /*初始化底层适配器*/
        IBluetoothAdapter.getInstance().initWithContext(context);
        /*初始化扫描控制模块*/
        BTScanController.getInstance().initController(mAppContext);
        /*初始化日志系统*/
        BleLogManager.getInstance().init(mAppContext, false);
        /*初始化协议设置推送器*/
        SettingPushController.getInstance().initController(mAppContext);
        /*重置，协议全部初始化*/
        BleProtocolRegistry.getInstance().resetRegistry();
        /*初始化配置参数*/
        mConnectionConfig = new BTConnectionConfig(5000L);
        // Set only after every controller above is initialized. If one of them throws, the flag
        // stays false and the next initPlugin call runs the whole sequence again.
        initFlag = true;
        return true;
    }

    @Override
    public void registerReceiver(Context context) {
        // The boolean makes registration happen once, so repeated calls cannot register the same
        // receiver twice.
        if (initFlag && context != null && isRegisterBleStateReceiver == false) {
            isRegisterBleStateReceiver = true;
            /*注册监听蓝牙状态*/
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            // Screen on and off events go to the same receiver as the Bluetooth events.
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(mBleStateBroadcastReceiver, filter);
        }
    }

    @Override
    public void unregisterReceiver() {
        // Returns silently when the receiver was never registered, so it is harmless to call at
        // any time.
        if (initFlag == false || mAppContext == null || isRegisterBleStateReceiver == false || mBleStateBroadcastReceiver == null) {
            return;
        }
        try{
            // Cleared before unregistering, so even if unregistering throws, the plugin counts the
            // receiver as gone and a later registerReceiver registers again.
            isRegisterBleStateReceiver = false;
            mAppContext.unregisterReceiver(mBleStateBroadcastReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public boolean isSupportBLE() {
        /*初始化检查*/
        if (!initFlag) {
            printLogMessage(getGeneralLogInfo(null, "unsupported low energy,uninitilaize...", LogType.Warning_Message, null, true));
            return false;
        }
        return IBluetoothAdapter.getInstance().isSupportBLE();
    }

    @Override
    public boolean isBluetoothAvailable() {
        if (!initFlag) {
            printLogMessage(getGeneralLogInfo(null, "bluetooth unavailable,uninitilaize...", LogType.Warning_Message, null, true));
            return false;
        }
        return IBluetoothAdapter.getInstance().isBluetoothEnabled();
    }

    @Override
    public boolean searchDevice(BTScanFilter filter, OnSearchingListener listener) {
        // The listener is checked before the init flag, so a null listener is rejected even on an
        // uninitialized plugin.
        if (listener == null) {
            printLogMessage(getPrintLogInfo("failed to search device,no callback...", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        } else if (initFlag == false) {
            printLogMessage(getPrintLogInfo("failed to search device,no initManager...", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        } else if (isBluetoothAvailable() == false) {
            printLogMessage(getPrintLogInfo("failed to search device,bluetooth unavailable...", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        }
        /*所有支持设备都扫描*/
        if (filter == null || filter.getTypes() == null) {
            // With no filter, or a filter without types, the caller's listener gets results
            // directly. Otherwise FilteredSearchListener wraps the listener. Both scans cover ALL
            // broadcast types.
            BTScanController.getInstance().searchDevice(BTBroadcastType.ALL, null, listener);
        } else {
            /*按筛选器的设备类型过滤扫描结果*/
            BTScanController.getInstance().searchDevice(BTBroadcastType.ALL, null, new FilteredSearchListener(this, filter, listener));
        }
        // True only means the request was handed to BTScanController; the scan controller's own
        // outcome is not reflected.
        return true;
    }

    @Override
    public boolean stopSearch() {
        /*关闭搜索*/
        if (initFlag == false) {
            printLogMessage(getPrintLogInfo("failed to stop search device,no initManager...", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        }
        BTScanController.getInstance().stopSearch();
        return true;
    }

    @Override
    public boolean setDevices(List<BTDeviceInfo> list) {
        if (initFlag == false) {
            printLogMessage(getPrintLogInfo("failed to set measure device,uninitialize..", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        }
        /*清除之前的结果*/
        BTSyncController.getInstance().clearDevices();

        boolean flag = false;
        if (list != null && list.size() > 0) {
            for (BTDeviceInfo info : list) {
                // The OR means the result is true if at least one device was accepted. For three
                // devices where only the second is added, flag goes false, true, true.
                flag |= BTSyncController.getInstance().addDevice(info);
            }
        } else {
            // A null or empty list only clears the paired devices and counts as success.
            flag = true;
        }
        return flag;
    }

    @Override
    public List<BTDeviceInfo> getDeviceCaches() {
        Map<String, BTDeviceInfo> deviceMap = BTSyncController.getInstance().getDeviceMap();
        // Returns null, not an empty list, when no devices are paired. This method does no init
        // check.
        if (deviceMap == null || deviceMap.isEmpty()) {
            return null;
        }
        // Copies the map's values into a new list, so adding to or removing from the returned list
        // leaves the controller's map unchanged.
        return new ArrayList<>(deviceMap.values());
    }

    @Override
    public boolean addDevice(BTDeviceInfo info) {
        if (initFlag == false) {
            printLogMessage(getPrintLogInfo("failed to add measure device,uninitialize..", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        }
        return BTSyncController.getInstance().addDevice(info);
    }

    @Override
    public boolean removeDevice(String deviceAddress) {
        if (initFlag == false) {
            printLogMessage(getPrintLogInfo("failed to delete measure device,uninitialize..", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        }
        return BTSyncController.getInstance().removeDevice(deviceAddress);
    }

    @Override
    public void resetSyncingListener(OnSyncingListener listener) {
        // Unlike the other guarded methods, this one is a silent no-op before init.
        if (!initFlag) {
            return;
        }

        BTSyncController.getInstance().registerDataSyncListener(listener);
    }

    @Override
    public boolean startAutoConnect(OnSyncingListener listener) {
        if (!initFlag) {
            printLogMessage(getGeneralLogInfo(null, "failed to start data syncing service,uninitialized...", LogType.Warning_Message, null, true));
            return false;
        }
        printLogMessage(getSuperLogInfo(null, "start data syncing service from app.", LogType.Operating_Msg, null, true));
        return BTSyncController.getInstance().startDataSyncService(listener);
    }

    @Override
    public boolean stopAutoConnect() {
        if (!initFlag) {
            printLogMessage(getPrintLogInfo("no permission to stop data syncing service,uninitialize...", BleLogger.DEBUG_LEVEL_GENERAL));
            return false;
        }
        printLogMessage(getSuperLogInfo(null, "stop data syncing service from app.", LogType.Operating_Msg, null, true));
        return BTSyncController.getInstance().stopDataSyncService();
    }

    @Override
    public BTManagerStatus getManagerStatus() {
        // No init check; the status comes straight from the sync controller.
        return BTSyncController.getInstance().getManagerStatus();
    }

    @Override
    public void setManagerConfig(IBManagerConfig config) {
        // A null config is ignored without logging. No init check is made, so settings can be
        // applied before initPlugin.
        if (config != null) {
            printLogMessage(getGeneralLogInfo(null, "update config info = " + config.toString(), LogType.Operating_Msg, null, true));
            // Dispatch is by runtime type. A config of any other IBManagerConfig type is logged
            // above but otherwise ignored.
            if (config instanceof BTConnectionConfig) {
                // Only the reference is replaced; the new delay takes effect the next time
                // Bluetooth turns back on.
                mConnectionConfig = ((BTConnectionConfig) config);
            } else if (config instanceof BTScanIntervalConfig) {
                BTScanController.getInstance().setScanIntervalConfig(config);
            } else if (config instanceof BTOtaProfilesConfig) {
                BTOtaProfilesConfig cfg = (BTOtaProfilesConfig) config;
                // These are static fields on GattClientManager, so the values apply process-wide
                // rather than to one connection.
                GattClientManager.LOG_ALL_UPGRADE_FILE_DATA_PERMISSION = cfg.isFullDebugPermission();
                GattClientManager.DISABLE_RECONNECT = cfg.isDisableReconnect();
                GattClientManager.RECONNECT_COUNT = cfg.getReconnectCount();
            }else if (config instanceof BTLoggerConfig) {
                BTLoggerConfig cfg = (BTLoggerConfig) config;
                // disableLogger below toggles the same logger switch, with the meaning of its
                // argument reversed.
                if (cfg.isEnable()) {
                    BleLogger.enable();
                } else {
                    BleLogger.disable();
                }
            }
        }
    }

    @Override
    public void saveDebugMessage(boolean isWriteDebug, String extraDir, String userId) {
        // No init check. The debug flag and path are set before the writer is created, so the
        // writer is built with the new settings.
        BleLogManager.getInstance().setDebugEnabled(isWriteDebug);
        /*额外路径*/
        BleLogManager.getInstance().configureLogPath(extraDir, "", userId);
        BleLogManager.getInstance().createWorker("FFFFFFFFFFFF");
    }

    @Override
    public void openDebugMode(String userId) {
        BleLogger.openDebugMode(userId);
    }

    /**
     * initPlugin already initializes SettingPushController once. This call initializes it again
     * with the stored context, typically after unregisterMessageService has reset it.
     */
    public void registerMessageService() {
        if (!initFlag) {
            printLogMessage(getPrintLogInfo("failed to register message service,uninitialize..", BleLogger.DEBUG_LEVEL_GENERAL));
            return;
        }
        printLogMessage(getGeneralLogInfo(null, "register message service now... ", LogType.Operating_Msg, null, true));
        SettingPushController.getInstance().initController(mAppContext);
    }

    public void unregisterMessageService() {
        if (!initFlag) {
            printLogMessage(getPrintLogInfo("failed to unregister message service,uninitialize..", BleLogger.DEBUG_LEVEL_GENERAL));
            return;
        }
        printLogMessage(getGeneralLogInfo(null, "unregister message service now... ", LogType.Operating_Msg, null, true));
        SettingPushController.getInstance().reset();
    }

    @Override
    public void pushSetting(String deviceAddress, BTDeviceSyncSetting setting, OnSettingListener listener) {
        /*设备推送，内部适配*/
        handleDeviceSetting(deviceAddress, setting, listener);
    }

    public File exportLogFile(String deviceAddress) {
        // Returns null for an empty address or when no log writer exists under that address.
        if (deviceAddress == null || deviceAddress.length() == 0) {
            return null;
        }
        DebugLogWriter writer =  BleLogManager.getInstance().getWorker(deviceAddress);

        if (writer != null) {
            return writer.getLogFile();
        }
        return null;
    }

    @Override
    public void appendlog(String text) {
        // Before init, the text is still logged, but as an operating message with a failure prefix
        // instead of as an app message.
        if (!initFlag) {
            printLogMessage(getGeneralLogInfo(null, "failed to write app log message,no initManager..." + text,
                    LogType.Operating_Msg, null, true));
            return;
        }
        printLogMessage(getGeneralLogInfo(null, "#App." + text, LogType.App_Message, null, true));
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    public void setScanSettingsMode(int mode) {
        IBluetoothAdapter.getInstance().setScanSettingsMode(mode);
    }

    public int getScanSettingsMode() {
        return IBluetoothAdapter.getInstance().getScanSettingsMode();
    }

    @Override
    public void setExtensionsScan(boolean on) {
        IBluetoothAdapter.getInstance().setExtensionsScan(on);
    }

    @Override
    public BTConnectState checkConnectState(String deviceAddress) {
        // Returns Unknown rather than querying when the plugin is uninitialized or the address is
        // empty.
        if (initFlag == false || deviceAddress == null || deviceAddress.length() == 0) {
            return BTConnectState.Unknown;
        }
        /*查询目标设备的连接状态*/
        return GattClientManager.getInstance().checkConnectState(deviceAddress);
    }


    public String getConnectionConfig() {
        if (mConnectionConfig == null) {
            // Returns the fixed text when no config has been created yet, which is the case before
            // initPlugin.
            return "LSConnectionConfig: default";
        }
        return mConnectionConfig.toString();
    }

    public void resetProtocol() {
        /*重置，协议全部初始化*/
        BleProtocolRegistry.getInstance().resetRegistry();
    }

    @Override
    public void clearScanCache() {
        BTScanController.getInstance().clearScanCaches();
    }

    public void disableLogger(boolean disable) {
        if (disable) {
            BleLogger.disable();
        } else {
            BleLogger.enable();
        }
    }


    public void testAes() {
        // Generates a fresh key pair through AojEcCrypto on every call and writes the encoded form
        // of both halves as hex through BleLogger; nothing else uses the pair.
        KeyPair pair = AojEcCrypto.generateEcKeyPair();
        byte[] kPri = pair.getPrivate().getEncoded(); // 私钥
        byte[] kPub = pair.getPublic().getEncoded(); // 公钥

        BleLogger.log("Dev-BLE", "privateKey >>" + HexUtils.toHexString(kPri));
        BleLogger.log("Dev-BLE", "publicKey >>" + HexUtils.toHexString(kPub));
    }


    final boolean checkScanFilter(List<BTDeviceType> devices, int type) {
        // A null or empty list matches nothing, unlike searchDevice, where null types mean no
        // filtering.
        if (devices == null || devices.size() == 0) {
            return false;
        }
        for (BTDeviceType tag : devices) {
            // Compares each type's getValue() with the raw int. With values 1 and 4 in the list,
            // type 4 returns true at the second element and type 3 falls through to false.
            if (tag.getValue() == type) {
                return true;
            }
        }
        return false;
    }



    /*蓝牙状态变化触发函数*/

    final void analyseBluetoothStatus(int state) {
        // STATE_TURNING_ON and other values are ignored.
        if (state == BluetoothAdapter.STATE_OFF) {
            /*蓝牙已关闭--STATE_OFF*/
            if (currentBluetoothState == BluetoothAdapter.STATE_OFF) {
                // A repeated STATE_OFF is dropped before any assignment.
                return;
            } else if (currentBluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
            } else {
                currentBluetoothState = state;
            }
            // Every path that gets here records OFF. Cache cleanup is not run on STATE_OFF; it
            // runs on STATE_TURNING_OFF.
            currentBluetoothState = state;
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            /*正在关闭蓝牙--STATE_TURNING_OFF*/
            currentBluetoothState = state;
            // The state is recorded before the handler runs, so a later STATE_ON sees TURNING_OFF
            // and treats it as coming back from off.
            handleBluetoothStateOff(state);
        } else if (state == BluetoothAdapter.STATE_ON) {
            /*防止重复开启*/
            if (currentBluetoothState == BluetoothAdapter.STATE_ON) {
                return;
            }
            // currentBluetoothState still holds the previous value here. handleBluetoothStateOn
            // needs that value to decide whether to restart sync, and it stores ON itself.
            handleBluetoothStateOn(state);
        }
    }

    /**
     * 蓝牙关闭响应
     */
    private void handleBluetoothStateOff(int state) {
        /*清空结果*/
        BTScanController.getInstance().clearScanResultsCaches();

        /*同步中则记录蓝牙关闭日志*/
        if (getManagerStatus() == BTManagerStatus.Syncing) {
            // The close event is logged only while the sync service is running.
            BleLogManager.getInstance().log(null, LogType.Close_Bluetooth, true, "Done", null);
        }
    }

    /**
     * 蓝牙开启响应
     */
    private void handleBluetoothStateOn(int state) {
        /*打印log*/
        BleLogManager.getInstance().log(null, LogType.Enable_Bluetooth, true, "Done", null);
        // Only OFF and TURNING_OFF count as a return from off. For example, ON, TURNING_OFF, OFF,
        // ON leaves 10 stored and triggers a restart, while the 255 default after init skips the
        // restart and just records ON.
        if (currentBluetoothState == BluetoothAdapter.STATE_OFF || currentBluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
            currentBluetoothState = state;

            BTManagerStatus syncState = BTSyncController.getInstance().getManagerStatus();
            // Both statuses come from the same sync controller call, and currentState is only used
            // in the log text.
            BTManagerStatus currentState = getManagerStatus();

            /*需要重新建立连接*/
            if (syncState == BTManagerStatus.Syncing) {
                // A delay of zero or less, or a missing config, restarts sync at once.
                if (mConnectionConfig != null && mConnectionConfig.getDelayTime() > 0) {
                    /*延时一段时间再重连，时间可配置*/
                    long delayTime = mConnectionConfig.getDelayTime();
                    printLogMessage(getGeneralLogInfo(null, "delay " + delayTime + " to restart device sync; status="
                            + currentState, LogType.Warning_Message, null, true));
                    // Posted to the main thread after the delay, so the thread that delivered the
                    // state change is not held. A stop from the app during the delay stands.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        /*执行同步操作*/
                        if (BTSyncController.getInstance().getManagerStatus() == BTManagerStatus.Syncing) {
                            // The status is checked again when the delayed task runs, because it
                            // may have changed since it was posted.
                            BTSyncController.getInstance().restartDataSyncService();
                        }
                    }, delayTime);
                } else {
                    /*直接同步操作*/
                    printLogMessage(getGeneralLogInfo(null, "restart device sync without delay; status="
                            + currentState, LogType.Warning_Message, null, true));
                    BTSyncController.getInstance().restartDataSyncService();
                }
            } else {
                /*无法进行后台同步操作：服务未运行或者已经停止*/
                printLogMessage(getAdvancedLogInfo(null, "no permission to restart device sync,syncStatus="
                        + syncState + "; workingStatus=" + currentState, LogType.Warning_Message, null, false));
            }
        }
        // ON is recorded on every path, including the first ON after init.
        currentBluetoothState = state;
    }


    /**
     * 设备配置推送
     * @param deviceAddress
     * @param setting
     * @param listener
     */
    private void handleDeviceSetting(String deviceAddress, IDeviceSetting setting, OnSettingListener listener) {
        // Without a listener no result could be reported, so the push is dropped.
        if (listener == null) {
            return;
        }
        if (setting == null || setting.encodeCmdBytes() == null) {
            // A missing setting, or one that encodes no command bytes, fails with ParameterError
            // before any connection lookup.
            listener.onFailure(BTErrorCode.ParameterError.getCode());
            return;
        }
        /*设备连接对象*/
        DeviceConnection connection = GattClientManager.getInstance().getClient(deviceAddress);
        if (connection == null) {
            // An unknown address and a connection that is not fully connected both report
            // DeviceNotConnected.
            listener.onFailure(BTErrorCode.DeviceNotConnected.getCode());
            return;
        }
        /*设备已连接，继续*/
        if (connection.getState() != ConnectState.ConnectSuccess) {
            printLogMessage(getGeneralLogInfo(deviceAddress, "failed to push setting,not connected. " +
                            "device=[" + deviceAddress + "]; cmd=" + HexUtils.toHexString(setting.encodeCmdBytes()),
                    LogType.Operating_Msg, null, true));
            listener.onFailure(BTErrorCode.DeviceNotConnected.getCode());
            return;
        }

        // The address is stamped onto the setting before it is packed into the message, so both
        // carry the same device.
        setting.setDeviceMac(deviceAddress);
        /*设备推送开始*/
        printLogMessage(getGeneralLogInfo(deviceAddress, "#PushSetting=" + HexUtils.toHexString(setting.encodeCmdBytes()) +
                        ", cls=" + setting.getClass().getSimpleName() + "; model=" + setting.getDeviceModel()
                        + ", msgKey=" + setting.getMsgKey(),
                LogType.Operating_Msg, null, true));
        // The message carries both the encoded bytes and the setting itself. SettingPushController
        // performs the write and reports the outcome to the listener.
        PushMessage message = new PushMessage(BtOperationType.Write);
        message.setData(setting.encodeCmdBytes());
        message.setDeviceMac(deviceAddress);
        message.setCmd(setting.getCmd());
        message.setMsgKey(setting.getMsgKey());
        message.setSetting(setting);
        SettingPushController.getInstance().sendPush(connection, deviceAddress, message, listener);
    }

}
