/*
 * Replays mock device info: it caches the info as pending under the formatted MAC key, then
 * notifies a data change, then informs the sync session manager.
 */
package com.lornevik.cgm.plugin

import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.plugin.sync.SyncSessionManager
import com.lornevik.cgm.utils.StringUtils

internal fun deliverMockDeviceInfo(
    sdkMac: String,
    info: NativeDeviceInfo
) {
    val macKey = NativeSyncHandler.formatKey(sdkMac)
    NativeSyncHandler.cachePendingDeviceInfo(macKey, info)
    NativeSyncHandler.notifyDataChanged(StringUtils.parseMac(sdkMac), info, NativeDataType.DeviceInfo)
    SyncSessionManager.onDeviceInfo(sdkMac, info)
}
