/*
 * Shared constants and lookup tables for BLE protocol handling: UUIDs of GATT services,
 * characteristics and a descriptor, a fixed list of short Device Information characteristic codes,
 * and four maps that tie service UUID strings to device types, protocol types and device-type
 * codes. The maps are static, so every subclass and instance reads and writes the same tables;
 * BleProtocolRegistry fills them in registerProtocol and queries them in its lookup methods.
 */
package com.pridevan.plugin.ble.device.proto;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTProtocolType;
import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class BaseProtocol extends BaseDevicePlugin {
    /**
     * Device Information service
     */
    public final static UUID DEVICEINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_PNP_ID_CHARACTERISTIC_UUID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEINFO_SERVICE_UNKNOWN_CHARACTERISTIC_UUID = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");
    /**
     * Seven upper-case four-digit codes, in the same order as the manufacturer through system ID
     * UUIDs above; the PNP ID and 2a2a codes are not in the list.
     */
    public static final List<String> READ_DEVICE_INFO_CHARACTERISTIC;

    static {
        List<String> tmp = new ArrayList<>();
        tmp.add("2A29");
        tmp.add("2A24");
        tmp.add("2A25");
        tmp.add("2A27");
        tmp.add("2A26");
        tmp.add("2A28");
        tmp.add("2A23");
        // Wrapped as unmodifiable, so any add or remove on this list throws
        // UnsupportedOperationException at run time.
        READ_DEVICE_INFO_CHARACTERISTIC = Collections.unmodifiableList(tmp);
    }

    public final static UUID DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");
    public final static UUID UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");


    /**
     * Descriptor for notify configration
     */
    public final static UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Device Firmware Update service
     */
    public final static UUID DEVICE_DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public final static UUID DEVICE_DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    public final static UUID DEVICE_DFU_PACKET_UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    public final static UUID DEVICE_DFU_VERSION_UUID = UUID.fromString("00001534-1212-EFDE-1523-785FEABCD123");


    /**
     * Heart Rate
     */
    public final static UUID STANDARD_HEART_RATE_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    public final static UUID STANDARD_HEART_RATE_MEASUREMENT_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");


    /**
     * AOJ service
     */
    public final static UUID SERVICE_UUID_AOJ = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID CHARACTERISTIC_UUID_WRITE_AOJ = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public final static UUID CHARACTERISTIC_UUID_NOTIFY_AOJ = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * AOJ CGM 备用服务
     */
    public final static UUID SERVICE_UUID_AOJ_CGM_ALT   = UUID.fromString("0000e0ff-0000-1000-8000-00805f9b34fb");

    /**
     * 标准血糖服务与特征
     */
    public final static UUID SERVICE_UUID_SIG_CGM                   = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    /**
     * The hex here is mixed case, but UUID.toString() always yields lower case, so map keys built
     * from these UUIDs are lower case.
     */
    public final static UUID CHARACTERISTIC_UUID_WRITE_SIG_CGM      = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
    public final static UUID CHARACTERISTIC_UUID_NOTIFY_SIG_CGM     = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");
    
    /**
     * Service UUID string, as produced by UUID.toString(), to the device type registered for it.
     */
    public static Map<String, BTDeviceType> deviceServiceMap = new HashMap<>();

    /**
     * Device-type code (the decimal string of the type's value) to every service UUID string
     * registered for that type, in registration order.
     */
    public static Map<String, List<String>> marshalServiceUuid = new HashMap<>();

    /**
     * Reverse of marshalServiceUuid: service UUID string to its device-type code.
     */
    public static Map<String, String> unmarshalServiceUuid = new HashMap<>();
    /**
     * Service UUID string to protocol type; resolveProtocolType reads it case-insensitively, while
     * isDeviceSupported reads deviceServiceMap by exact key.
     */
    public static Map<String, BTProtocolType> protocolServiceMap = new HashMap<>();

}
