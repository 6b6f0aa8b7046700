/*
 * Maps handler classes per connect mode in three sorted static maps, keyed by device type value
 * and service UUID in upper case, and creates a handler instance for a connection. registerHandler
 * writes only the normal map and also records the UUID with BGattService. createHandler picks the
 * map for the mode, tries the exact key from the main service and then scans every discovered
 * service, and builds the class through a public String constructor with the device MAC. Any
 * failure is logged and gives null. clearAll empties all three maps.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;
import com.pridevan.plugin.ble.link.log.LogType;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 处理逻辑类注册维护
 */
public abstract class GattHandlerRegistry extends BaseDevicePlugin {

    /**
     * 数据采集正常连接的处理映射
     */
    protected static Map normalHandlers = new ConcurrentSkipListMap<String, Class>();

    /**
     * 配网连接的处理映射
     */
    protected static Map pairHandlers = new ConcurrentSkipListMap<String, Class>();

    /**
     * 升级连接的处理映射
     */
    protected static Map upgradeHandlers = new ConcurrentSkipListMap<String, Class>();

    /**
     * 根据服务UUID查找注册的处理类并创建Gatt处理者
     */
    protected IBGattHandler createHandler(ConnectMode connectMode, String deviceMac, BGattService connectionInfo, BTDeviceType deviceType) {
        // Declared outside the try so that the catch log can name the class that failed.
        Class cls = null;
        if (null == connectionInfo || null == connectionInfo.getServices()) {
            printLogMessage(getGeneralLogInfo(deviceMac, "failed to create gatt handler,no services." + deviceMac, LogType.Warning_Message, null, true));
            return null;
        }

        Map mapHandles = getHandlerMap(connectMode);
        // Pair and Upgrade use their own maps, and an empty map for the mode ends here with null.
        if (mapHandles == null || mapHandles.isEmpty()) {
            printLogMessage(getGeneralLogInfo(deviceMac, "failed to create gatt handler,unregistered! connectMode=" + connectMode + ", map=" + mapHandles, LogType.Warning_Message, null, true));
            return null;
        }
        try {
            // buildKey gives null when there is no main service, which sends the lookup to the
            // fallback scan.
            String key = buildKey(deviceType, connectionInfo.getMainService());
            if (key != null && mapHandles.containsKey(key)) {
                cls = (Class) mapHandles.get(key);
            } else {
                // Fallback: each discovered service is matched against the registered keys, and
                // the first match wins. A match is either full equality or a key ending in the
                // service UUID, so the device type part is ignored. For example, key "3-<UUID>"
                // matches service "<UUID>".
                Iterator<UUID> iterator = connectionInfo.getServices().iterator();
                while (cls == null && iterator.hasNext()) {
                    UUID serviceUuid = iterator.next();
                    String msg = "foreach service uuid=" + serviceUuid + ", type=" + connectMode;
                    printLogMessage(getGeneralLogInfo(deviceMac, msg, LogType.Warning_Message, null, true));
                    // The maps are ConcurrentSkipListMaps, so keys come in sorted string order.
                    // When several types register the same UUID, the lowest key wins: "1-X" beats
                    // "3-X", and "10-X" also sorts before "3-X".
                    for (Object handlerKey : mapHandles.keySet()) {
                        String handlerKeyString = handlerKey.toString();
                        // Registered keys are upper case while UUID.toString is lower case, hence
                        // the case folding. The equality test can only match keys stored without a
                        // type prefix.
                        boolean match = handlerKeyString.equalsIgnoreCase(serviceUuid.toString())
                                || handlerKeyString.toUpperCase().endsWith(serviceUuid.toString().toUpperCase());
                        if (match && (cls = (Class) mapHandles.get(handlerKeyString)) != null) {
                            break;
                        }
                    }
                }
            }

            if (cls == null) {
                printLogMessage(getGeneralLogInfo(deviceMac, "failed to create gatt handler with service unregistered!", LogType.Warning_Message, null, true));
                return null;
            }

            // Only a public constructor taking a single String qualifies. If it is missing, or the
            // class is not an IBGattHandler, the exception is caught and null is returned.
            Constructor ctor = cls.getConstructor(String.class);
            return (IBGattHandler) ctor.newInstance(deviceMac);
        } catch (Exception ex) {
            ex.printStackTrace();
            printLogMessage(getGeneralLogInfo(deviceMac, "failed to create gatt handler,connectMode=" + connectMode + ", cls=" + cls + ", exception >>" + ex.toString(), LogType.Warning_Message, null, true));
            return null;
        }
    }

    /**
     * 获取不同连接模式的处理Map
     */
    private Map getHandlerMap(ConnectMode connectMode) {
        // Any mode other than Pair or Upgrade, null included, uses normalHandlers.
        Map handlerMap = null;
        if (ConnectMode.Pair == connectMode) {
            handlerMap = pairHandlers;
        } else if (ConnectMode.Upgrade == connectMode) {
            handlerMap = upgradeHandlers;
        } else {
            handlerMap = normalHandlers;
        }
        return handlerMap;
    }

    /**
     * 注册各种类型的处理类
     */
    public static boolean registerHandler(UUID uuid, BTDeviceType deviceType, Class handlerClz) {
        // A null UUID or class is refused with false and nothing is stored.
        if (null == uuid || null == handlerClz) {
            return false;
        }
        String key = buildKey(deviceType, uuid);
        if (normalHandlers.containsKey(key)) {
            normalHandlers.remove(key);
        }

        // Registering the same type and UUID again replaces the earlier class.
        normalHandlers.put(key, handlerClz);
        BGattService.addSupportedService(uuid);
        return true;
    }

    /**
     * 以设备类型和服务UUID构造唯一Key
     */
    private static String buildKey(BTDeviceType btDeviceType, UUID uuid) {
        if (uuid == null) {
            return null;
        } else {
            // For example, type value 3 and a UUID whose text starts "abcd" give "3-ABCD...".
            return String.format("%d-%s", btDeviceType.getValue(), uuid.toString()).toUpperCase();
        }
    }

    /**
     * Once cleared, createHandler returns null for every mode until handlers are registered again.
     */
    public static void clearAll() {
        normalHandlers.clear();
        pairHandlers.clear();
        upgradeHandlers.clear();
    }
}
