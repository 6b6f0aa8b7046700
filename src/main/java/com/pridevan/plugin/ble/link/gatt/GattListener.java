/*
 * Callbacks that receive GATT events and whether each event's operation succeeded.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * 服务事件监听器
 */
public interface GattListener {

	void onPacket(GattEvent event);

	void onPacketResult(GattEvent event, boolean isSuccess);

}
