package com.pridevan.plugin.ble.link.gatt;

/**
 * 事件类型，包括服务通知事件（或操作事件、取值事件）和蓝牙状态事件
 */
public enum GattOpType {
	Unknown(0),// 未知
	EnableCharacteristic(1),// 打开通道
	EnableDone(2),// 打开通道结束
	DisableCharacteristic(3),// 关闭通道
	DisableDone(4),// 关闭通道操作完成
	ReadCharacteristic(5),// 读取通道的值/通道通知
	ReadDone(6),// 读取操作完成
	WriteCharacteristic(7),// 写入特征的值/写入后的执行
	ReadRssi(8),// 读取rssi
	RequestMtu(9),// 请求最大传输单元
	;
	/**
	 * Each constant keeps its code; in declaration order the codes run 0 to 9.
	 */
	private int code;

	private GattOpType(int code) {
		this.code = code;
	}

}
