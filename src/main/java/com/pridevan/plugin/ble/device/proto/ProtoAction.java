/*
 * Lists the actions a ProtoMessage can carry. They cover connecting, reading device, feature and
 * battery information, setting notify or indicate, login, binding and syncing time, status or
 * history. Declaration order fixes each constant's ordinal() value.
 */
package com.pridevan.plugin.ble.device.proto;

public enum ProtoAction {
    FREE,
    CONNECT_DEVICE,
    READ_DEVICE_INFO,
    READ_FEATURE_INFO,
    RECEIVE_PASSWORD,
    SET_NOTIFY_FOR_CHARACTERISTICS,
    SET_INDICATE_FOR_CHARACTERISTICS,
    OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE,
    WRITE_UTC_TIME,
    WAITING_FOR_DISCONNECT,
    READ_BATTERY_INFO,
    READ_CURRENT_TIME,
    SYNCING_DEVICE_TIME,
    USER_INFO_CONFIRM,
    RESET_MTU,
    RESET_LOGIN,
    SEND_BIND_REQUEST,
    ENABLE_CHARACTERISTIC,
    DISABLE_CHARACTERISTIC,
    LOGIN_RESET,
    GET_SN,
    GET_UNIT,
    GET_VERSION,
    GET_HISTORY_DATA,
    LOGIN,
    STATE_RESET,
    SYNC_STATUS,
    SYNC_HISTORY_DATA,
    GET_TEMPERATURE,
    GET_TRANSFER_ABILITY,
    GET_STATUS,
    PUSH_KEY
}
