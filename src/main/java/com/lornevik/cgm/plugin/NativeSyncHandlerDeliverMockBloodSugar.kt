/*
 * Replays a mock blood sugar reading through the sync event path: it keys the MAC, serializes the
 * reading with Gson, and emits it with an event id built from both.
 */
package com.lornevik.cgm.plugin

import com.google.gson.Gson
import com.lornevik.cgm.plugin.model.BloodSugarData
import com.lornevik.cgm.utils.StringUtils

internal fun deliverMockBloodSugar(
    sdkMac: String,
    data: BloodSugarData
) {
    val key = NativeSyncHandler.formatKey(sdkMac)
    val json = Gson().toJson(data)
    NativeSyncHandler.emitPendingSyncEvent(
        StringUtils.parseMac(sdkMac),
        key,
        NativeDataType.BloodSugar,
        json,
        NativeSyncHandler.buildBloodSugarEventId(key, data),
        data
    )
}
