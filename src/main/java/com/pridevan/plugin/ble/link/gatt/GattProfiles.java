package com.pridevan.plugin.ble.link.gatt;

import java.util.UUID;

/**
 * Gatt服务配置
 */
public final class GattProfiles {

    /**
     * 服务UUID
     */
    public static final class GattServiceIds {
        /**
         * CGM数据服务(FFE0)
         */
        public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    }
}
