/*
 * Replays a mock history summary: the sync session manager receives it first, then its Gson JSON
 * is emitted as a pending sync event under the formatted MAC key with a summary-derived id.
 */
package com.lornevik.cgm.plugin

import com.google.gson.Gson
import com.lornevik.cgm.plugin.model.HistorySummary
import com.lornevik.cgm.plugin.sync.SyncSessionManager
import com.lornevik.cgm.utils.StringUtils

internal fun deliverMockHistory(
    sdkMac: String,
    summary: HistorySummary
) {
    val key = NativeSyncHandler.formatKey(sdkMac)
    SyncSessionManager.onHistoryData(sdkMac, summary)
    val json = Gson().toJson(summary)
    NativeSyncHandler.emitPendingSyncEvent(
        StringUtils.parseMac(sdkMac),
        key,
        NativeDataType.HistoryData,
        json,
        NativeSyncHandler.buildHistoryEventId(key, summary),
        summary
    )
}
