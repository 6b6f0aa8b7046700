/*
 * Singleton registry that maps BLE service UUIDs to device and protocol types. registerProtocol
 * writes each accepted protocol into the four inherited static maps, and the lookup methods read
 * them back. resetRegistry empties those maps and the GATT handler registry, then registers the
 * two AOJ services as blood glucose meters bound to AojCgmWorker. Until entries are added, lookups
 * find nothing. matchConnectedDevices and filterByProtocol narrow a caller's device list, either
 * by the system's connected or bonded devices or by the registered protocols.
 */
package com.pridevan.plugin.ble.device.proto;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTProtocolType;
import com.pridevan.plugin.ble.data.IDeviceProtocol;
import com.pridevan.plugin.ble.device.proto.aoj.AojCgmWorker;
import com.pridevan.plugin.ble.link.IBluetoothAdapter;
import com.pridevan.plugin.ble.link.gatt.GattHandlerRegistry;
import com.pridevan.plugin.ble.link.log.LogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BleProtocolRegistry extends BaseProtocol {

    private static BleProtocolRegistry instance = null;
    private static final String[] fileExtensions = {".HEX", ".LSF", ".BIN"};

    private BleProtocolRegistry() {
        super();
    }

    /**
     * Returns true for every argument, including null.
     */
    public boolean acceptDevice(BTDeviceInfo device) {
        return true;
    }

    /**
     * Services are checked in list order and each is compared, ignoring case, with every key; the
     * protocol of the first service that matches wins. After resetRegistry, a list of [0000180d-…,
     * 0000ffe0-…] skips the heart rate UUID and returns AOJ.
     */
    public BTProtocolType resolveProtocolType(List<UUID> serviceList) {
        if (serviceList == null || serviceList.size() == 0) {
            return BTProtocolType.Unknown;
        }

        Set<String> keys = protocolServiceMap.keySet();
        for (UUID serviceId : serviceList) {
            for (String uuidKey : keys) {
                if (uuidKey.equalsIgnoreCase(serviceId.toString())) {
                    return protocolServiceMap.get(uuidKey);
                }
            }
        }

        return BTProtocolType.Unknown;
    }

    /**
     * Returns false and leaves all maps untouched when the protocol, its service, its protocol
     * type or its device type is null, or when either type is Unknown.
     */
    public boolean registerProtocol(IDeviceProtocol protocol) {
        if (protocol == null) {
            return false;
        }

        if (protocol.getService() == null
                || protocol.getService().toString() == null
                || protocol.getProtocol() == null
                || protocol.getProtocol() == BTProtocolType.Unknown
                || protocol.getDeviceType() == null
                || protocol.getDeviceType() == BTDeviceType.Unknown) {
            return false;
        }
        // Registering the same service again overwrites its entries in deviceServiceMap,
        // protocolServiceMap and unmarshalServiceUuid. It also appends the service to its type's
        // list once more, and if the type changed, the old type's list still holds it.
        deviceServiceMap.put(protocol.getService().toString(), protocol.getDeviceType());
        protocolServiceMap.put(protocol.getService().toString(), protocol.getProtocol());
        // The code is the type value in plain decimal with no padding, so a value of 5 gives "5".
        // The default "00" from getDeviceTypeCode can never be produced here.
        String deviceTypeCode = String.format("%d", protocol.getDeviceType().getValue());
        List<String> serviceList = marshalServiceUuid.get(deviceTypeCode);
        // A new list is created only on the first registration for a type; the put below stores
        // it, and for an existing list it re-stores the same object.
        if (serviceList == null) {
            serviceList = new ArrayList<>();
        }
        serviceList.add(protocol.getService().toString());
        unmarshalServiceUuid.put(protocol.getService().toString(), deviceTypeCode);
        marshalServiceUuid.put(deviceTypeCode, serviceList);
        return true;
    }

    /**
     * Exact, case-sensitive lookup. Keys are lower-case UUID strings, so an upper-case form of a
     * registered UUID returns false.
     */
    public boolean isDeviceSupported(String service) {
        if (service == null || service.length() <= 0) {
            return false;
        }
        return deviceServiceMap.containsKey(service);
    }

    /**
     * Going through UUID.toString() produces the lower-case form the keys use; a null UUID returns
     * false.
     */
    public boolean isServiceSupported(UUID serviceUUID) {
        if (serviceUUID != null) {
            return getInstance().isDeviceSupported(serviceUUID.toString());
        }
        return false;
    }

    /**
     * Returns the list held in the map itself, so changes the caller makes to it alter the
     * registry; returns null for a null or unregistered code.
     */
    public List getServiceUuidsForType(String typeCode) {
        if (typeCode != null && marshalServiceUuid.containsKey(typeCode)) {
            return marshalServiceUuid.get(typeCode);
        }
        return null;
    }

    /**
     * Falls back to "00" for a null or unregistered service.
     */
    public String getDeviceTypeCode(String service) {
        if (service != null && unmarshalServiceUuid.containsKey(service)) {
            return unmarshalServiceUuid.get(service);
        }
        return "00";
    }

    /**
     * Clearing first keeps repeated calls from stacking duplicate entries in the per-type lists.
     * After this runs, the blood glucose meter's code maps to the ffe0 and e0ff service strings,
     * in that order.
     */
    public void resetRegistry() {
        deviceServiceMap.clear();
        protocolServiceMap.clear();
        unmarshalServiceUuid.clear();
        marshalServiceUuid.clear();
        GattHandlerRegistry.clearAll();

        IDeviceProtocol aojCgmProtocol = new IDeviceProtocol();
        aojCgmProtocol.setDeviceType(BTDeviceType.BloodGlucoseMeter);
        aojCgmProtocol.setProtocol(BTProtocolType.AOJ);
        aojCgmProtocol.setService(SERVICE_UUID_AOJ);
        registerProtocol(aojCgmProtocol);
        // 绑定AOJ专用 GATT 处理器
        GattHandlerRegistry.registerHandler(
                aojCgmProtocol.getService(),
                aojCgmProtocol.getDeviceType(),
                AojCgmWorker.class
        );

        IDeviceProtocol aojCgmProtocolAlt = new IDeviceProtocol();
        aojCgmProtocolAlt.setDeviceType(BTDeviceType.BloodGlucoseMeter);
        aojCgmProtocolAlt.setProtocol(BTProtocolType.AOJ);
        aojCgmProtocolAlt.setService(SERVICE_UUID_AOJ_CGM_ALT);
        registerProtocol(aojCgmProtocolAlt);
        // 备用 AOJ CGM 服务的处理器绑定
        GattHandlerRegistry.registerHandler(
                aojCgmProtocolAlt.getService(),
                aojCgmProtocolAlt.getDeviceType(),
                AojCgmWorker.class
        );
    }

    /**
     * Returns null with a warning log if the input is empty or the system reports no connected
     * devices and no bonded devices. Otherwise it returns the caller's devices whose MAC matches a
     * system device, ignoring case, in system-device order. The returned list can be empty.
     */
    public List matchConnectedDevices(List<BTDeviceInfo> myDevices) {
        if (myDevices == null || myDevices.size() == 0) {
            printLogMessage(getGeneralLogInfo(null, "failed to check connected devices,no devices", LogType.Warning_Message, null, true));
            return null;
        }

        List<BluetoothDevice> systemDevices = IBluetoothAdapter.getInstance().getSystemConnectedDevices();

        // The prefix records which system list, connected or bonded, each per-device log line
        // below came from.
        String logBody = "#onDeviceConnected.Sync = ";
        if (systemDevices == null || systemDevices.size() == 0) {
            printLogMessage(getGeneralLogInfo(null, "#onDeviceConnected.Sync = NULL", LogType.Warning_Message, null, true));
            Set<BluetoothDevice> bondedDevices = IBluetoothAdapter.getInstance().getSystemBondedDevices();
            if (bondedDevices != null && bondedDevices.size() > 0) {
                systemDevices = new ArrayList<>(bondedDevices);
                logBody = "#onDeviceBond.Sync = ";
            } else {
                logBody = "#onDeviceConnected.Sync = NULL";
            }
        }

        if (systemDevices == null || systemDevices.size() == 0) {
            printLogMessage(getGeneralLogInfo(null, "#onDeviceBond.Sync = NULL", LogType.Warning_Message, null, true));
            return null;
        }

        List<BTDeviceInfo> deviceInfoList = new ArrayList<>();
        for (BluetoothDevice device : systemDevices) {
            // Entries without an address are skipped, because the address is the only key compared
            // against the caller's devices.
            if (device == null || TextUtils.isEmpty(device.getAddress())) {
                continue;
            }
            printLogMessage(getGeneralLogInfo(null, logBody + device.getName() + "[" + device.getAddress() + "]", LogType.Warning_Message, null, true));
            String mac = device.getAddress();
            for (BTDeviceInfo deviceInfo : myDevices) {
                // Every caller device with that MAC is added, so duplicate entries in myDevices
                // all appear in the result.
                if (deviceInfo.getMacAddress() != null && mac.equalsIgnoreCase(deviceInfo.getMacAddress())) {
                    deviceInfoList.add(deviceInfo);
                }
            }
        }

        return deviceInfoList;
    }

    /**
     * Keeps map values whose getProtocolType() equals, ignoring case, the toString() of some
     * registered protocol. It returns null for empty input and an empty list when nothing matches.
     * A device with a null protocol type never matches.
     */
    public List filterByProtocol(Map<String, BTDeviceInfo> myDevices) {
        if (myDevices == null || myDevices.size() == 0) {
            return null;
        }

        if (protocolServiceMap == null || protocolServiceMap.values() == null) {
            return null;
        }

        // Values can repeat (both AOJ services give AOJ twice); the break below still adds each
        // device at most once.
        List<BTProtocolType> protocolTypes = new ArrayList<>(protocolServiceMap.values());
        List<BTDeviceInfo> deviceInfoList = new ArrayList<>();
        Set<Map.Entry<String, BTDeviceInfo>> entries = myDevices.entrySet();
        for (Map.Entry<String, BTDeviceInfo> entry : entries) {
            BTDeviceInfo deviceInfo = entry.getValue();
            for (BTProtocolType protocolType : protocolTypes) {
                if (deviceInfo != null
                        && protocolType.toString().equalsIgnoreCase(deviceInfo.getProtocolType())) {
                    deviceInfoList.add(deviceInfo);
                    break;
                }
            }
        }

        return deviceInfoList;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BleProtocolRegistry getInstance() {
        if (instance == null) {
            instance = new BleProtocolRegistry();
        }

        return instance;
    }

}
