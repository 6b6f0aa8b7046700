/*
 * Lists every method name the plugin recognizes. parseMethodName returns null, not a default, for
 * a null or unknown name, so callers must handle that case.
 */
package com.lornevik.cgm.plugin

/**
 * Matching uses methodName, which sometimes differs from the constant name: SendBindRequest is
 * "bindDevice" and CancelBindRequest is "cancelBind". Renaming a constant keeps matching intact;
 * changing a string changes what matches.
 */
enum class NativeMethod(val methodName: String) {
    GetPlatformVersion("getPlatformVersion"),
    GetUsedDevices("getUsedDevices"),
    SetAppTimeLimit("setAppTimeLimit"),
    StartSearch("startSearch"),
    StopSearch("stopSearch"),
    SendBindRequest("bindDevice"),
    CancelBindRequest("cancelBind"),
    StartConnect("startConnect"),
    StopConnect("stopConnect"),
    CheckState("checkState"),
    ClearDevices("clearDevices"),
    AddDevice("addDevice"),
    RemoveDevice("removeDevice"),
    RemoveSystemBond("removeSystemBond"),
    IsSystemBonded("isSystemBonded"),
    StartSync("startSync"),
    StopSync("stopSync"),
    CheckBluetoothState("checkBluetoothState"),
    SyncHistoryData("syncHistoryData"),
    PullPendingDeviceInfo("pullPendingDeviceInfo"),
    AckPendingDeviceInfo("ackPendingDeviceInfo"),
    PullPendingSyncEvents("pullPendingSyncEvents"),
    AckPendingSyncEvent("ackPendingSyncEvent"),
    AckPendingSyncEvents("ackPendingSyncEvents"),
    SetSyncConfig("setSyncConfig"),
    SetAppLifecycle("setAppLifecycle"),
    SetAppLocale("setAppLocale"),
    GetSyncSessionState("getSyncSessionState"),
    GetLinkStates("getLinkStates"),
    StartExpirationSilentSync("startExpirationSilentSync"),
    AbortExpirationSilentSync("abortExpirationSilentSync"),
    RequestHistoryCatchUp("requestHistoryCatchUp"),
    RequestSamplingSync("requestSamplingSync"),
    UpdateMonitoringGlucose("updateMonitoringGlucose"),
    BootstrapBleReconnect("bootstrapBleReconnect"),
    ExportLog("exportLog"),
    PushSetting("pushSetting"),
    GetLogFile("getLogFile"),
    ShareFile("shareFile"),
    ShareData("shareData"),
    MoveToBackground("moveToBackground"),
    WriteLog("writeLog"),
    OpenSystemSettings("openSystemSettings"),
    OpenBluetoothSettings("openBluetoothSettings");

    companion object {
        /**
         * A case-sensitive linear scan that returns the first match, so each methodName must stay
         * unique. values() builds a new array on every call.
         */
        fun parseMethodName(name: String?): NativeMethod? {
            return values().find { it.methodName == name }
        }
    }
}
