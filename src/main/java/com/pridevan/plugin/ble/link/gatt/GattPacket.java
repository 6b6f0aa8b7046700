/*
 * Mutable holder for one GATT packet: the target service and characteristic UUIDs, the payload
 * bytes, a command id, a write mode, its frame position, and an optional key for the message it
 * belongs to. Values are stored exactly as set, with no validation, and toString renders the
 * payload as hex and the UUIDs through AddressUtils for logging.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.utils.AddressUtils;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.util.UUID;

/**
 * 服务通知数据包，包括包标识，数据字节流
 */
public class GattPacket {

	private String msgKey; // 数据包关联的消息键
	private byte[] data;
	private UUID service;
	private UUID characteristic;
	private int cmd;// 指令标识
	private int length;// 数据长度
	private int writeMode;// 写入模式
	/**
	 * Stored as given; nothing here checks that it stays below frameCount.
	 */
	private int frameIndex;// 帧索引
	private int frameCount;// 帧总数

	public void setMsgKey(String msgKey) {
		this.msgKey = msgKey;
	}

	public byte[] getData() {
		return data;
	}

	public void setFrameIndex(int packetIndex) {
		this.frameIndex = packetIndex;
	}

	public void setWriteMode(int writeMode) {
		this.writeMode = writeMode;
	}


	public String getMsgKey() {
		return msgKey;
	}

	public int getWriteMode() {
		return writeMode;
	}

	/**
	 * True only for a non-null, non-empty key, so an empty string counts as no key.
	 */
	public boolean hasMsgKey() {
		return null != msgKey && msgKey.length() > 0;
	}

	@Override
	public String toString() {
		return "IBGattPacket{" +
				"msgKey='" + msgKey + '\'' +
				", data=" + HexUtils.toHexString(data) +
				", service=" + AddressUtils.formatUuid(service) +
				", characteristic=" + AddressUtils.formatUuid(characteristic) +
				", cmd=" + cmd +
				", length=" + length +
				", writeMode=" + writeMode +
				", frameIndex=" + frameIndex +
				", frameCount=" + frameCount +
				'}';
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setService(UUID service) {
		this.service = service;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public UUID getCharacteristic() {
		return characteristic;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	public void setCharacteristic(UUID characteristic) {
		this.characteristic = characteristic;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}
}
