/*
 * Captures one logged BLE event, stamped with its creation time, and formats it as a tab-separated
 * line for the debug log file. The constructor files its mac and remark arguments into sourceData,
 * remark or dataType depending on the event type. toLogString then lays out the time, the type
 * name and the source data, and adds blank lines around some types.
 */
package com.pridevan.plugin.ble.link.log;

import com.pridevan.plugin.ble.utils.DateFormats;

import java.util.Date;

public class ActionEventInfo {
	private LogType eventType;// 事件类型
	private String startTime;// 发生时间
	private int count = 1;// 发生次数
	private String status;
	private String remark;
	private String sourceData;// 事件数据
	private String dataType;// 数据类型
	private boolean success;
	private int eventCount;
	private String tag;

	public ActionEventInfo(LogType type, boolean isSuccess, String mac, String remark) {
		this.eventType = type;
		long time = System.currentTimeMillis();
		this.startTime = DateFormats.hourDateFormat.format(new Date(time));
		this.count = 1;
		this.status = isSuccess ? "  S" : "  F";
		// These two types get the neutral status "  /" in place of S or F, and their remark is
		// kept as the data type.
		if (LogType.Connect_State_Change == type || LogType.Data_Parse == type) {
			this.status = "  /";
			this.dataType = remark;
			this.sourceData = mac;
		} else if (LogType.Enable_Character == type) {
			this.remark = mac;
		} else if (LogType.Gatt_Message == type) {
			this.remark = remark;
			this.sourceData = mac;
		} else if (LogType.Call_State_Changed == type
				|| LogType.Message_Remind == type
				|| LogType.Data_Parse == type
				|| LogType.Write_Push_Msg == type) {
			this.sourceData = mac;
			this.remark = remark;
		} else if (LogType.Receive_Data == type) {
			this.remark = remark;
			// Strings shorter than two characters are dropped, which leaves sourceData null so
			// that toLogString prints "  /".
			if (null != mac && mac.length() >= 2) {
				this.sourceData = mac;
			}
		} else {
			this.dataType = remark;
			if (null != mac && mac.length() >= 2) {
				this.sourceData = mac;
			}
		}
	}

	public LogType getEventType() {
		return eventType;
	}

	/**
	 * 事件数据
	 */
	public String getSourceData() {
		return sourceData;
	}

	/**
	 * 起始时间
	 */
	public String getStartTime() {
		return startTime;
	}

	@Override
	public String toString() {
		return "ActionEventInfo [eventType=" + eventType + ", startTime=" + startTime + ", count=" + count + ", status="
				+ status + ", remark=" + remark + ", sourceData=" + sourceData + ", dataType=" + dataType + ", isSuccess="
				+ success + ", eventCount=" + eventCount + "]";
	}

	public String toLogString(boolean isLong) {
		StringBuffer stringBuffer = new StringBuffer();
		// Leading blank line: Abnormal_Disconnect only when isLong is false, App_Message always,
		// and Start_Service only when eventCount exceeds 1.
		if (LogType.Abnormal_Disconnect == getEventType() && !isLong) {
			stringBuffer.append("\r\n");
		}
		if (LogType.App_Message == getEventType()) {
			stringBuffer.append("\r\n");
		}
		if (LogType.Start_Service == getEventType() && eventCount > 1) {
			stringBuffer.append("\r\n");
		}

		stringBuffer.append("[" + getStartTime() + "]");// 时间
		stringBuffer.append("\t\t");
		stringBuffer.append(getEventType().toString().replace("_", " "));

		// Type codes at or above 0xf000 get one tab separator after the name; all others get two.
		if (getEventType().getCode() >= 0xf000) {
			stringBuffer.append("\t");
		} else {
			stringBuffer.append("\t\t");
		}
		if (getSourceData() != null && getSourceData().length() > 0) {
			// Write events are marked with a ">>" prefix, so source "0A1B" prints as ">>0A1B".
			if (getEventType() == LogType.Write_Response || getEventType() == LogType.Write_Call_Msg
					|| getEventType() == LogType.Write_Push_Msg) {
				stringBuffer.append(">>" + getSourceData());
			} else {
				stringBuffer.append(getSourceData());
			}
		} else {
			stringBuffer.append("  /");
		}
		// Trailing line break for App_Message and Close_Gatt always, and for Abnormal_Disconnect
		// only when isLong is false.
		if (getEventType() == LogType.Abnormal_Disconnect || getEventType() == LogType.App_Message
				|| getEventType() == LogType.Close_Gatt) {
			if (getEventType() == LogType.Abnormal_Disconnect) {
				if (!isLong) {
					stringBuffer.append("\r\n");
				}
			} else {
				stringBuffer.append("\r\n");
			}
		}
		return stringBuffer.toString();
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
