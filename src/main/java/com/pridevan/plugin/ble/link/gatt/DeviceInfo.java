package com.pridevan.plugin.ble.link.gatt;

/**
 * 设备连接所需的关联信息
 */
public abstract class DeviceInfo {


    /**
     * 获取设备的MAC地址
     */
    protected abstract String getDeviceMac();

    /**
     * 获取连接间隔时间
     */
    protected abstract int getConnectionInterval();

    /**
     * 获取连接的密钥
     */
    protected abstract String getSecretKey();

    /**
     * 获取连接广播信息
     */
    protected abstract String getAdvertisementData();

    /**
     * 设备类型
     */
    protected abstract int getType();
}
