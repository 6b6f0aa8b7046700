/*
 * Lists the event kinds a log entry can carry, grouped by area, each with an integer code read
 * through getCode.
 */
package com.pridevan.plugin.ble.link.log;

/**
 * 日志事件类型
 * <p>
 * Types whose printed name (underscores shown as spaces) has 16 or more characters carry a code
 * of 0xF000 or above, so ActionEventInfo.toLogString follows them with one tab instead of two and
 * the data column of the log file stays aligned.
 */
public enum LogType {
    // SDK 与服务
    Start_SDK(0x01),
    Stop_SDK(0x02),
    Start_Service(0x03),
    Stop_Service(0x04),
    Restart_Service(0x05),
    Start_Record(0x06),
    Access_Service(0x07),
    Player_Service(0x08),
    /**
     * "Notification Service" has 20 characters, so it takes this group's first 0xF0 code instead
     * of the next short code, 0x09.
     */
    Notification_Service(0xF001),
    Release_Resources(0xF002),
    Check_Permission(0xF003),
    Update_Gps_Status(0xF004),
    Call_State_Changed(0xF005),

    // 蓝牙状态
    Close_Bluetooth(0x10),
    Enable_Bluetooth(0xF010),
    Restart_Bluetooth(0xF011),
    Bluetooth_Status(0xF012),
    Ble_Event_Change(0xF013),

    // 扫描
    Start_Scan(0x20),
    Stop_Scan(0x21),
    Scan_Message(0x22),
    Scan_Results(0x23),
    Scan_Timeout(0x24),
    Scan_Caching(0x25),
    Device_Filter(0x26),
    Broadcast_Message(0xF020),

    // 设备与连接
    Add_Device(0x30),
    Add_Action(0x31),
    Measure_Devices(0x32),
    Connect_Device(0x33),
    Connect_Failure(0x34),
    Check_Connected(0x35),
    Reset_Protocol(0x36),
    Close_Gatt(0x37),
    Set_Measure_Device(0xF030),
    Connect_State_Change(0xF031),
    Abnormal_Disconnect(0xF032),
    Cancel_Connection(0xF033),
    Reconnect_Message(0xF034),
    Close_Gatt_Request(0xF035),

    // Gatt 服务与数据
    Gatt_Service(0x40),
    Gatt_Message(0x41),
    Receive_Data(0x42),
    Data_Parse(0x43),
    Write_Response(0x44),
    Write_Call_Msg(0x45),
    Write_Push_Msg(0x46),
    Enable_Character(0xF040),
    Write_No_Response(0xF041),

    // 消息
    App_Message(0x50),
    Callback_Msg(0x51),
    Operating_Msg(0x52),
    Warning_Message(0x53),
    Upgrade_Message(0x54),
    Message_Remind(0x55),
    Update_Event(0x56),
    Program_Exception(0xF050),
    /**
     * The lone semicolon ends the list, so a new constant can go above it without touching the
     * previous line. Count the new type's printed name first: under 16 characters takes the
     * group's next short code, otherwise the group's next 0xF0 code.
     */
    ;

    /**
     * Set only by the constructor, so each constant's code is fixed once the enum loads.
     */
    private int code;

    LogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
