/*
 * Keeps one GATT connection per device in a map keyed by the upper-cased broadcast ID, and hands
 * it out to callers. createClient builds a DeviceConnection, stores it and schedules its connect
 * attempt. getClient, hasClient and checkConnectState look connections up, while removeClient,
 * disconnectAll and clearClients drop them. The map and the data sync HandlerThread exist only
 * after initController has run, so it must be called before createClient. Before that call,
 * lookups answer null, false or Unknown. One shared instance comes from getInstance.
 */
package com.pridevan.plugin.ble.device.logic;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.link.gatt.ConnectMode;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.gatt.ConnectionListener;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;
import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogInfo;
import com.pridevan.plugin.ble.link.log.LogType;
import com.pridevan.plugin.ble.utils.AddressUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * GATT连接管理类，用来创建、保存、检索、管理各设备连接通道DeviceConnection
 */
public final class GattClientManager extends BaseDevicePlugin
{
    /** 实例化对象，程序里面只能有一个 **/
    private static GattClientManager instance = null;

    public static boolean DISABLE_RECONNECT = false;

    public static int RECONNECT_COUNT = 3;

    /** 上下文 **/
    private Context context = null;

    /** 用来保存DeviceConnection的对象（key: 设备广播ID） **/
    private ConcurrentSkipListMap<String, DeviceConnection> gattClients = null;

    /** 是否打印全部升级文件数据 **/
    public static boolean LOG_ALL_UPGRADE_FILE_DATA_PERMISSION = false;

    /** 数据同步线程 **/
    private HandlerThread handlerThread;

    /**
     * 实例化对象
     * @return 返回当前实例
     */
    public static synchronized GattClientManager getInstance()
    {
        // Lazy creation inside a synchronized method, so two threads calling at the same time
        // cannot each build their own instance.
        if(instance == null)
        {
            instance = new GattClientManager();
        }
        return instance;
    }

    /**
     * @param deviceMac 设备MAC
     * @return 返回对应MAC的DeviceConnection
     */
    public DeviceConnection getClient(String deviceMac)
    {
        // Any MAC form is reduced to the stored key form, for example "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF". Returns null until initController has run or when no connection is
        // stored.
        String address = AddressUtils.normalizeAddress(deviceMac);
        // normalizeAddress returning null means the input cannot be read as an address, so no
        // lookup is attempted.
        if(address == null)
        {
            return null;
        }
        // An uninitialised or empty map answers null without touching the key.
        if(gattClients != null && gattClients.size() != 0)
        {
            address = address.replace(":","").toUpperCase();
            return gattClients.get(address);
        }
        return null;
    }

    /**
     * 返回数据同步线程
     * @return 返回数据同步线程
     */
    public HandlerThread getHandlerThread()
    {
        return handlerThread;
    }

    /**
     * @return Map对象，用来保存DeviceConnection
     */
    public ConcurrentSkipListMap<String, DeviceConnection> getGattClients()
    {
        return gattClients;
    }

    /**
     * 检索指定的设备连接状态
     * @param address 设备蓝牙MAC
     * @return 返回设备对应的连接状态
     */
    public BTConnectState checkConnectState(String address)
    {
        // Unknown is returned both when no connection is stored and when the connection reports a
        // null state, so callers cannot tell these two cases apart.
        DeviceConnection connection = getClient(address);
        if(connection != null)
        {
            ConnectState state = connection.getState();
            if(state != null)
            {
                return BTConnectState.getConnectionStatus(state.getValue());
            }
            return BTConnectState.Unknown;
        }
        return BTConnectState.Unknown;
    }

    /**
     * 断开并清空所有DeviceConnection
     */
    public void disconnectAll()
    {
        try
        {
            // Nothing is logged or disconnected when the map is missing or already empty.
            if (gattClients == null || gattClients.isEmpty())
            {
                return;
            }
            // ConcurrentSkipListMap iterators are weakly consistent, so other threads adding or
            // removing entries during this loop do not throw ConcurrentModificationException.
            Set<Map.Entry<String, DeviceConnection>> set = gattClients.entrySet();
            Iterator<Map.Entry<String, DeviceConnection>> iterator = set.iterator();
            Map.Entry<String, DeviceConnection> entry;
            while (iterator.hasNext())
            {
                entry = iterator.next();
                DeviceConnection deviceClient = entry.getValue();
                if (deviceClient != null)
                {
                    String msgInfo = "remove all gatt client,item=" + deviceClient.getDeviceMac();
                    LogInfo logInfo = getGeneralLogInfo(deviceClient.getDeviceAddress(),msgInfo, LogType.Warning_Message,null,true);
                    printLogMessage(logInfo);
                    // Each visited connection is disconnected before the map is cleared at the end
                    // of the loop.
                    deviceClient.disconnect();
                }
            }
            gattClients.clear();
        }
        catch (Exception ex)
        {
            // Any failure is only printed, and the method returns normally, with the map possibly
            // only partly cleared.
            ex.printStackTrace();
        }
    }

    /**
     * 初始化
     * @param context 上下文
     */
    public void initController(Context context)
    {
        // Each call replaces the map with an empty one and starts another HandlerThread, so
        // connections stored earlier are no longer reachable here.
        this.context = context;
        gattClients = new ConcurrentSkipListMap<String ,DeviceConnection>();
        handlerThread = new HandlerThread("DataSyncHandler");
        handlerThread.start();
    }

    /**
     * @param address 设备整理广播数据中的ID信息(去除冒号)
     * @return 判断是否缓存有Map对象中
     */
    public boolean hasClient(String address)
    {
        // Only upper-cases the key and does not strip colons, so callers pass the broadcast-ID
        // form, for example "AABBCCDDEEFF".
        if(gattClients == null || gattClients.size() == 0 || TextUtils.isEmpty(address))
        {
            return false;
        }
        // Upper-casing matches how createClient stores keys, so "aabbccddeeff" finds an entry
        // stored as "AABBCCDDEEFF".
        address = address.toUpperCase();
        return gattClients.containsKey(address);
    }

    /**
     * 删除指定设备对应的DeviceConnection
     * @param deviceMac 设备MAC
     */
    public void removeClient(String deviceMac)
    {
        // The address is normalised once here to reject bad input and again below to build the
        // key.
        if (gattClients == null || gattClients.isEmpty()
                || TextUtils.isEmpty(deviceMac) || AddressUtils.normalizeAddress(deviceMac) == null)
        {
            return;
        }
        deviceMac = AddressUtils.normalizeAddress(deviceMac).replace(":", "");
        // remove returns the stored connection or null, so disconnect and the log line only happen
        // when something was actually stored.
        DeviceConnection item = gattClients.remove(deviceMac);
        if (item != null)
        {
            String msgInfo = "remove gatt client=" + deviceMac;
            LogInfo logInfo = getGeneralLogInfo(null,msgInfo, LogType.Warning_Message,null,true);
            printLogMessage(logInfo);
            item.disconnect();
        }
    }

    /**
     * 清空所有DeviceConnection
     */
    public void clearClients()
    {
        // Unlike disconnectAll, this drops every entry without calling disconnect. The log line
        // lists the count and the keys first, for example "count=2{[AA..., BB...]}".
        try
        {
            if (gattClients != null)
            {
                String msgInfo = "clear gatt client,count="
                        + gattClients.size() + "{" + gattClients.keySet() + "}";
                LogInfo logInfo = getGeneralLogInfo(null,msgInfo, LogType.Warning_Message,null,true);
                printLogMessage(logInfo);
                gattClients.clear();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * 创建设备连接，缓存到Map对象中
     * @param deviceInfo 设备相关信息
     * @param connectMode 连接模式
     * @param connectionListener 设备连接回调函数
     * @return 返回DeviceConnection对象
     */
    public DeviceConnection createClient(BTDeviceInfo deviceInfo, ConnectMode connectMode, ConnectionListener connectionListener)
    {
        if(deviceInfo == null)
        {
            return null;
        }
        // Without a broadcast ID there is no map key, so no connection is created and null is
        // returned.
        if(TextUtils.isEmpty(deviceInfo.getBroadcastID()))
        {
            String msgInfo = "failed to create connection with device=" + deviceInfo.getBroadcastID();
            LogInfo logInfo = getPrintLogInfo(msgInfo,BleLogger.DEBUG_LEVEL_GENERAL);
            printLogMessage(logInfo);
            return null;
        }
        //已存在连接时不再重复连接
        if(hasClient(deviceInfo.getBroadcastID()))
        {
            // A second request for a device already in the map returns null rather than the stored
            // connection.
            String msgInfo = "no permission to connect again，forDevice=" + deviceInfo.getBroadcastID()
                            + ";protocol=" +deviceInfo.getProtocolType();
            LogInfo logInfo = getGeneralLogInfo(deviceInfo.getMacAddress(),msgInfo, LogType.Warning_Message,null,true);
            printLogMessage(logInfo);
            return null;
        }
        DeviceConnection item = new DeviceConnection(this.context, deviceInfo,connectMode);
        // The connection is stored before scheduleReconnect is called, so getClient and hasClient
        // already find it while that call runs.
        gattClients.put(deviceInfo.getBroadcastID().toUpperCase(), item);
        item.scheduleReconnect(connectionListener);
        return item;
    }

}
