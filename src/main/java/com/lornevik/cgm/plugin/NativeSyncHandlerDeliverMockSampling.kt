/*
 * Replays a mock HfSamplingBatch: it drops empty first batches, logs the rest, hands each to the
 * sync session manager, then emits its Gson JSON as a pending sync event.
 */
package com.lornevik.cgm.plugin

import com.google.gson.Gson
import com.lornevik.cgm.plugin.model.HfSamplingBatch
import com.lornevik.cgm.plugin.sync.SyncSessionManager
import com.lornevik.cgm.utils.StringUtils

internal fun deliverMockSampling(
    sdkMac: String,
    batch: HfSamplingBatch
) {
    val key = NativeSyncHandler.formatKey(sdkMac)
    // Empty first batches carry nothing to report.
    if (batch.pointCount <= 0 && batch.packetIndex <= 0) return
    // A batch is dropped only when both counts are zero or below, so pointCount 0 at packetIndex 3
    // still gets here.
    NativeSyncHandler.logFile(
        "#HF.Sampling mac=$key pkt=${batch.packetIndex} intervalSec=${batch.intervalSec} points=${batch.pointCount}"
    )
    SyncSessionManager.onSamplingData(sdkMac, batch)
    val json = Gson().toJson(batch)
    NativeSyncHandler.emitPendingSyncEvent(
        StringUtils.parseMac(sdkMac),
        key,
        NativeDataType.HfSampling,
        json,
        NativeSyncHandler.buildHfSamplingBatchEventId(key, batch),
        batch
    )
}
