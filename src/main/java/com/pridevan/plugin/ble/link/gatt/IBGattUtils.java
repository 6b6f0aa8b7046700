/*
 * Static helpers used across the GATT layer: address normalisation for map keys, log text for gatt
 * objects, services, characteristics and connection queues, property bit checks, parsing of
 * advertising records, and environment details for log headers. Null inputs give null, false or a
 * fixed text instead of an exception.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

/**
 * Gatt 相关的工具方法：地址格式、日志文本、特征属性与广播解析
 */
public class IBGattUtils {

    /**
     * Map key of a device: the address in upper case with colons, e.g. "aabbccddeeff" and
     * "aa:bb:cc:dd:ee:ff" both give "AA:BB:CC:DD:EE:FF". A value that is not 12 characters without
     * its colons is only upper-cased; null stays null.
     */
    public static String formatMapKey(String mac) {
        if (mac == null) {
            return null;
        }
        // Trimming and colon removal come first so the colon and bare forms reach the same
        // 12-character check. A value with other separators, such as dashes, fails it and is
        // returned trimmed and upper-cased.
        String key = mac.trim().replace(":", "").toUpperCase();
        if (key.length() != 12) {
            return mac.trim().toUpperCase();
        }
        StringBuilder sb = new StringBuilder();
        // Appends two characters per step, with a colon before every pair but the first, giving 17
        // characters.
        for (int i = 0; i < key.length(); i += 2) {
            if (i > 0) {
                sb.append(":");
            }
            sb.append(key, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * gatt 所属设备的 mac 地址，无设备时返回 null
     */
    public static String getBluetoothDeviceMac(BluetoothGatt gatt) {
        if (gatt == null || gatt.getDevice() == null) {
            return null;
        }
        return gatt.getDevice().getAddress();
    }

    /**
     * gatt 对象标识，用于日志
     */
    public static String getBluetoothGattObjectId(BluetoothGatt gatt) {
        if (gatt == null) {
            return "null";
        }
        // The identity hash in hex tells different gatt objects for the same device apart in the
        // logs, which the address alone cannot.
        return Integer.toHexString(System.identityHashCode(gatt));
    }

    public static String formatConnectStateMsg(BluetoothGatt gatt, int status, int newState, String address) {
        return "connection state change,status=" + status
                + "; newState=" + newState
                + "; obj=" + getBluetoothGattObjectId(gatt)
                + "; device=[" + address + "]";
    }

    /**
     * 服务列表的 UUID
     */
    public static String formatServices(List<BluetoothGattService> services) {
        if (services == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (BluetoothGattService service : services) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // A null entry is appended as the text "null" instead of failing.
            sb.append(service != null ? service.getUuid() : null);
        }
        return sb.toString();
    }

    /**
     * 已识别服务的 UUID 列表
     */
    public static String formatServiceValue(List services) {
        if (services == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object uuid : services) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Each element is appended through its own toString, so any element type is accepted.
            sb.append(uuid);
        }
        return sb.toString();
    }

    public static String formatBluetoothGattCharacteristic(BluetoothGattCharacteristic characteristic, String tag) {
        if (characteristic == null) {
            return tag + " characteristic=null";
        }
        // Properties are printed in hex so individual bits such as read, write and notify can be
        // read off the log.
        String service = characteristic.getService() != null ? String.valueOf(characteristic.getService().getUuid()) : "null";
        return tag + " characteristic=" + characteristic.getUuid()
                + "; service=" + service
                + "; properties=0x" + Integer.toHexString(characteristic.getProperties());
    }

    /**
     * 连接队列中设备的地址
     */
    public static String getConnectionQueueValue(Queue queue) {
        if (queue == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : queue) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // DeviceConnection entries are shown by address; anything else falls back to its
            // toString.
            sb.append(item instanceof DeviceConnection ? ((DeviceConnection) item).getDeviceAddress() : item);
        }
        return sb.toString();
    }

    public static String getConnectedDeviceInfo(BluetoothDevice device) {
        if (device == null) {
            return "null";
        }
        return device.getName() + "[" + device.getAddress() + "], bondState=" + device.getBondState()
                + ", type=" + device.getType();
    }

    public static boolean isSupportReadProperties(BluetoothGattCharacteristic characteristic) {
        return hasProperties(characteristic, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    public static boolean isSupportWriteProperties(BluetoothGattCharacteristic characteristic) {
        // Either write bit is enough; the check passes if any of the given bits is set.
        return hasProperties(characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    public static boolean isSupportEnableProperties(BluetoothGattCharacteristic characteristic) {
        return hasProperties(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    private static boolean hasProperties(BluetoothGattCharacteristic characteristic, int properties) {
        // A null characteristic has no properties, so every check returns false for it.
        return characteristic != null && (characteristic.getProperties() & properties) != 0;
    }

    /**
     * 从广播数据中解析完整设备名（AD type 0x09），没有时返回 null
     */
    public static String parseCompleteLocalName(byte[] scanRecord) {
        byte[] name = findAdField(scanRecord, 0x09);
        // The name bytes are decoded as UTF-8; a field of length 1 gives an empty name, not null.
        return name != null ? new String(name, StandardCharsets.UTF_8) : null;
    }

    /**
     * 广播数据中第一个该 AD type 字段的内容（不含长度与类型字节），没有时返回 null
     */
    public static byte[] findAdField(byte[] scanRecord, int adType) {
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            // Each AD structure is a length byte that counts the type byte and the data, then the
            // type byte, then the data. Example: 02 01 06 05 09 41 42 43 44 skips the 3-byte field
            // at index 0, finds type 0x09 at index 3 with length 5, and returns bytes 5 to 8.
            int length = scanRecord[index] & 0xFF;
            // A zero length ends the significant part; a field running past the end is ignored.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            if ((scanRecord[index + 1] & 0xFF) == adType) {
                // The copy skips the length and type bytes; the end index+length+1 is exclusive,
                // so the copy holds length-1 data bytes.
                return Arrays.copyOfRange(scanRecord, index + 2, index + length + 1);
            }
            index += length + 1;
        }
        return null;
    }

    /**
     * 扫描相关权限的授权状态
     */
    public static String getLocationPermissionInfo(Context context) {
        if (context == null) {
            return "permission=null";
        }
        String info = "fineLocation=" + isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                + "; coarseLocation=" + isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The scan permission exists only from API 31, so earlier releases report the location
        // permissions alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            info += "; bluetoothScan=" + isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
        }
        return info;
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 宿主 app 的版本号，获取失败时返回 null
     */
    public static String getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28 and also carries the major version bits; older
            // releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return String.valueOf(info.getLongVersionCode());
            }
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 手机信息，写入日志文件头
     */
    public static String getPhoneMessage() {
        return "Phone:" + Build.MANUFACTURER + " " + Build.MODEL
                + "; Android:" + Build.VERSION.RELEASE
                + "; SDK:" + Build.VERSION.SDK_INT;
    }
}
