/*
 * Maps event type strings to enum constants. parseType scans every constant and falls back to
 * Unknown for null or unmatched input.
 */
package com.lornevik.cgm.plugin

enum class NativeDataType(val type: String) {
    Unknown(""),
    ConnectState("ConnectState"),
    BindState("BindState"),
    BondState("BondState"),
    BindResult("BindResult"),
    DeviceInfo("DeviceInfo"),
    DataPacket("DataPacket"),
    BloodSugar("BloodSugar"),
    HfSampling("HfSampling"),
    /**
     * The constant name differs from its string: parseType("DeviceStatus") gives CgmStatus, while
     * "CgmStatus" gives Unknown.
     */
    CgmStatus("DeviceStatus"),
    HistoryData("HistoryData"),
    SyncSessionProgress("SyncSessionProgress"),
    SyncSessionComplete("SyncSessionComplete"),
    SyncSessionAborted("SyncSessionAborted"),
    BluetoothState("BluetoothState"),
    BpmResult("BpmResult"),
    BpmSignal("BpmSignal"),
    BpmError("BpmError"),
    FileSyncMessage("FileSyncMessage");

    companion object {
        fun parseType(typeName: String?): NativeDataType {
            return values().find { it.type == typeName } ?: Unknown
        }
    }
}
