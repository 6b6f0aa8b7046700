/*
 * Carries what is known about one Bluetooth LE device found in a scan: identity, broadcast and
 * scan data, signal strength, version details and connection settings. It extends DeviceInfo and
 * feeds it through overrides: the manufacture data string as advertisement data, the MAC
 * upper-cased, a type resolved from name and manufacture data, the connection interval and the
 * secret key. Parcelable support lets instances cross Android component boundaries, and
 * writeToParcel and the Parcel constructor handle the same fields in the same order. The other
 * members are plain getters, setters and text summaries for logging.
 */
package com.pridevan.plugin.ble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridevan.plugin.ble.device.proto.aoj.BtDeviceTypeResolver;
import com.pridevan.plugin.ble.link.gatt.DeviceInfo;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.util.List;

public class BTDeviceInfo extends DeviceInfo implements Parcelable{

    /**
     * Set by callers and shown in text output and parcels; getType does not read it, so the two
     * type values can differ.
     */
    private int deviceType;
    private String broadcastID;
    private String deviceName;
    private String deviceId;
    private String deviceSn;
    private String softwareVersion;
    private String hardwareVersion;
    private String firmwareVersion;
    private int deviceUserNumber;
    private String macAddress;
    private int rssi;
    /**
     * Service UUIDs as strings; parceled as a string list.
     */
    private List<String> serviceUuid;

    @Deprecated
    private long discoveryTime;
    /**
     * Text form of the manufacturer data; returned to DeviceInfo as the advertisement data and
     * also used by getType.
     */
    private String manufactureData;
    private int battery;
    private byte[] scanRecord;
    /**
     * Defaults to 5 * 1000 = 5000; the no-argument constructor sets the same value, and a parcel
     * or setConnectInterval replaces it.
     */
    private int connectInterval = 5 * 1000;
    /**
     * Platform device handle; written to and read from parcels as a Parcelable.
     */
    private BluetoothDevice bleDevice;
    private boolean debugMode;
    /**
     * Returned through the DeviceInfo getSecretKey override and shown in toString under the label
     * dataKey.
     */
    private String secretKey;
    private String protocolType;

    @Override
    protected String getAdvertisementData() {
        return manufactureData;
    }

    @Override
    protected String getDeviceMac() {
        // A null MAC is returned as null instead of calling toUpperCase on it; otherwise, for
        // example, aa:bb becomes AA:BB.
        return macAddress != null ? macAddress.toUpperCase() : macAddress;
    }

    @Override
    public int getType() {
        // Recomputed on every call from deviceName and manufactureData through
        // BtDeviceTypeResolver, so it follows later setDeviceName or setManufactureData calls.
        return BtDeviceTypeResolver.resolveDeviceType(deviceName, manufactureData);
    }

    @Override
    protected int getConnectionInterval() {
        // Gives the base class the same stored value that getConnectInterval exposes.
        return connectInterval;
    }

    public int getBattery() {
        return battery;
    }

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public String getBroadcastData() {
        // Builds a one-line summary such as Device=Name[3], broadcastID=X, service=[uuid][data];
        // null fields print as the word null.
        StringBuilder sb = new StringBuilder();
        sb.append("Device=").append(deviceName).append("[").append(deviceType).append("]");
        sb.append(", broadcastID=").append(broadcastID);
        sb.append(", service=").append(serviceUuid).append("[").append(manufactureData).append("]");
        return sb.toString();
    }

    public String getBroadcastID() {
        return broadcastID;
    }

    public int getConnectInterval() {
        return connectInterval;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSimplifyInfo() {
        // Builds text like [type=3, hardware=H, firmware=F, broadcastId=X, mac=M, rssi=-60], using
        // the stored deviceType rather than getType.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("type=").append(deviceType);
        sb.append(", hardware=").append(hardwareVersion);
        sb.append(", firmware=").append(firmwareVersion);
        sb.append(", broadcastId=").append(broadcastID);
        sb.append(", mac=").append(macAddress);
        sb.append(", rssi=").append(rssi).append("]");
        return sb.toString();
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDeviceUserNumber() {
        return deviceUserNumber;
    }

    public long getDiscoveryTime() {
        return discoveryTime;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getManufactureData() {
        return manufactureData;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    public List<String> getServiceUuid() {
        return serviceUuid;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBleDevice(BluetoothDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public void setBroadcastID(String broadcastID) {
        this.broadcastID = broadcastID;
    }

    public void setConnectInterval(int connectInterval) {
        this.connectInterval = connectInterval;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceUserNumber(int deviceUserNumber) {
        this.deviceUserNumber = deviceUserNumber;
    }

    public void setDiscoveryTime(long discoveryTime) {
        this.discoveryTime = discoveryTime;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setManufactureData(String manufactureData) {
        this.manufactureData = manufactureData;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setServiceUuid(List<String> serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    @Override
    public String toString() {
        // Lists every field except deviceId, deviceSn and protocolType; scanRecord is printed as
        // hex through HexUtils.toHex, and secretKey appears as dataKey.
        return "BTDeviceInfo{" +
                ", deviceType='" + deviceType + '\'' +
                ", broadcastID='" + broadcastID + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", deviceUser=" + deviceUserNumber +
                ", macAddress='" + macAddress + '\'' +
                ", rssi=" + rssi +
                ", services=" + serviceUuid +
                ", discoveryTime=" + discoveryTime +
                ", manufactureData='" + manufactureData + '\'' +
                ", battery=" + battery +
                ", scanRecord=" + HexUtils.toHex(scanRecord) +
                ", connectInterval=" + connectInterval +
                ", bleDevice=" + bleDevice +
                ", debugMode=" + debugMode +
                ", dataKey=" + secretKey +
                '}';
    }

    //==============================================================================================
    // Parcelable
    //==============================================================================================
    public BTDeviceInfo() {
        // All other fields keep Java defaults (0, false or null) until set.
        connectInterval = 5 * 1000;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel layout: the Parcel constructor reads the same 20 values
        // in this sequence, so any added, removed or reordered field must change both places
        // together.
        dest.writeInt(this.deviceType);
        dest.writeString(this.broadcastID);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceId);
        dest.writeString(this.deviceSn);
        dest.writeString(this.softwareVersion);
        dest.writeString(this.hardwareVersion);
        dest.writeString(this.firmwareVersion);
        dest.writeInt(this.deviceUserNumber);
        dest.writeString(this.macAddress);
        dest.writeInt(this.rssi);
        dest.writeStringList(this.serviceUuid);
        dest.writeLong(this.discoveryTime);
        dest.writeString(this.manufactureData);
        dest.writeInt(this.battery);
        dest.writeByteArray(this.scanRecord);
        dest.writeInt(this.connectInterval);
        dest.writeParcelable(this.bleDevice, flags);
        // debugMode travels as one byte, 1 or 0; the constructor reads any non-zero byte as true.
        dest.writeByte((byte) (this.debugMode ? 1 : 0));
        dest.writeString(this.protocolType);
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them; a mismatch would shift every
     * later field.
     */
    protected BTDeviceInfo(Parcel in) {
        this.deviceType = in.readInt();
        this.broadcastID = in.readString();
        this.deviceName = in.readString();
        this.deviceId = in.readString();
        this.deviceSn = in.readString();
        this.softwareVersion = in.readString();
        this.hardwareVersion = in.readString();
        this.firmwareVersion = in.readString();
        this.deviceUserNumber = in.readInt();
        this.macAddress = in.readString();
        this.rssi = in.readInt();
        this.serviceUuid = in.createStringArrayList();
        this.discoveryTime = in.readLong();
        this.manufactureData = in.readString();
        this.battery = in.readInt();
        this.scanRecord = in.createByteArray();
        this.connectInterval = in.readInt();
        // Passes BluetoothDevice's class loader so the nested Parcelable can be recreated.
        this.bleDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.debugMode = in.readByte() != 0;
        this.protocolType = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<BTDeviceInfo> CREATOR = new Parcelable.Creator<BTDeviceInfo>() {
        @Override
        public BTDeviceInfo createFromParcel(Parcel source) {
            return new BTDeviceInfo(source);
        }

        @Override
        public BTDeviceInfo[] newArray(int size) {
            return new BTDeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares no file descriptors among the parceled contents.
        return 0;
    }
}
