package com.pridevan.plugin.ble;

import android.content.Context;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.data.BTScanFilter;
import com.pridevan.plugin.ble.data.IBManagerConfig;

import java.util.List;

/**
 * Public contract of the plugin. The numbered doc comments give the usual call order, starting
 * with initialisation. The constants below are implicitly public static final. AHDevicePlugin uses
 * VERSION for getVersion and DEFAULT_BLUETOOTH_STATE (255) as the starting adapter state. 255 is
 * outside the adapter codes it handles, so the first ON event never triggers a sync restart.
 */
public interface IDevicePluginAbility {
    /**
     * 是否支持低功耗蓝牙
     */
    boolean isSupportBLE();

    /**
     * 1.初始化
     * @param context  上下文
     * @return boolean 初始化状态，结果
     */
    boolean initPlugin(Context context);

    /**
     * 注册蓝牙状态广播
     * @param context
     */
    void registerReceiver(Context context);

    /**
     * 注销蓝牙状态广播
     *
     */
    void unregisterReceiver();

    /**
     * 蓝牙是否可用
     * @return boolean 蓝牙可用状态
     */
    boolean isBluetoothAvailable();

    /**
     * 搜索设备
     * @param filter 扫描筛选器，null则扫描所有设备并进行Callback返回
     * @param listener 搜索结果回调监听器
     * @return boolean 搜索开启状态，结果
     */
    boolean searchDevice(BTScanFilter filter, OnSearchingListener listener);

    /**
     * 2.停止扫描
     * @return
     */
    boolean stopSearch();

    /**
     * 清除扫描结果缓冲
     */
    void clearScanCache();

    /**
     * 是否同时扫描扩展广播
     * @param on
     */
    void setExtensionsScan(boolean on);

    /**
     * 3.设置配对的设备列表
     *
     * @param list 设备列表，如果为空则清除配对设备列表
     * @return
     */
    boolean setDevices(List<BTDeviceInfo> list);

    /**
     * 4.获取所有已配对的设备列表
     * @return
     */
    List<BTDeviceInfo> getDeviceCaches();

    /**
     * 5.新增配对的设备
     * @param info
     * @return
     */
    boolean addDevice(BTDeviceInfo info);

    /**
     * 6.删除配对设备
     * @param deviceAddress 设备地址
     * @return
     */
    boolean removeDevice(String deviceAddress);

    /**
     * 7.重新订阅监听
     * @param listener
     */
    void resetSyncingListener(OnSyncingListener listener);

    /**
     * 8.启动同步服务
     * @param listener
     * @return
     */
    boolean startAutoConnect(OnSyncingListener listener);

    /**
     * 9.停止同步服务
     * @return
     */
    boolean stopAutoConnect();

    /**
     * 获取当前运行状态
     * @return
     */
    BTManagerStatus getManagerStatus();

    /**
     * 更新可调整的配置信息
     * @param config
     */
    void setManagerConfig(IBManagerConfig config);

    /**
     * 保存Debug信息存储路径
     * @param isDebug
     * @param filePath
     * @param userId
     */
    void saveDebugMessage(boolean isDebug, String filePath, String userId);

    /**
     * 开启日志记录模式
     * @param userKey
     */
    void openDebugMode(String userKey);

    /**
     * 推送配置
     * @param deviceAddress
     * @param setting 设备设置
     * @param listener
     */
    void pushSetting(String deviceAddress, BTDeviceSyncSetting setting, OnSettingListener listener);

    /**
     * APP输出LOG
     * @param text
     */
    void appendlog(String text);

    /**
     * 获取版本号
     * @return
     */
    String getVersion();

    /**
     * 根据设备地址，判断当前设备的连接状态
     * @param deviceAddress 设备MAC地址
     * @return 设备连接状态
     */
    BTConnectState checkConnectState(String deviceAddress);

    /*版本号*/
    String VERSION = "1.3.0";

    /*版本说明*/
    String VERSION_BUILD_CODE = "5";
    String VERSION_TIMESTAMP = "20260917";
    /**
     * Assembled from the three fields above. With VERSION 1.3.0 and build code 5, the label is
     * "1.3.0-build5-" followed by VERSION_TIMESTAMP.
     */
    String SDK_VERSION_LABEL = VERSION + "-build" + VERSION_BUILD_CODE
            + "-" + VERSION_TIMESTAMP;

    /*覆盖SDK配置的调试开关*/
    boolean DEBUG_MODE_PERMISSION = false;

    /*默认蓝牙状态*/
    int DEFAULT_BLUETOOTH_STATE = 255;
}
