/*
 * Routes each decoded device packet by its runtime type. Glucose readings, high-frequency sampling
 * batches, history summaries and device status feed SyncSessionManager, and most of them are then
 * emitted as pending sync events serialised with Gson. Other packets are only forwarded through
 * notifyDataChanged. Two gates run first: while mock data is active for the device, real status,
 * glucose, sampling and history packets are dropped, and while a bind request is open, every
 * packet except AHCGMStatus is dropped. Within each branch, the session manager is told about a
 * packet before its event is emitted.
 */
package com.lornevik.cgm.plugin

import com.pridevan.plugin.ble.data.IDeviceData
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData
import com.pridevan.plugin.ble.data.cgm.AHCGMCmd
import com.pridevan.plugin.ble.data.cgm.AHCGMConfirm
import com.pridevan.plugin.ble.data.cgm.AHCGMHistory
import com.pridevan.plugin.ble.data.cgm.AHCGMSampling
import com.pridevan.plugin.ble.data.cgm.AHCGMStatus
import com.pridevan.plugin.ble.data.cgm.AHCGMTimeResp
import com.pridevan.plugin.ble.data.po.AHSpO2
import com.google.gson.Gson
import com.lornevik.cgm.plugin.model.BloodSugarData
import com.lornevik.cgm.plugin.model.HfSamplingBatch
import com.lornevik.cgm.plugin.model.HistorySummary
import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.plugin.sync.DeviceBatteryCache
import com.lornevik.cgm.plugin.sync.SyncSessionManager
import com.lornevik.cgm.service.BleForegroundServiceController
import com.lornevik.cgm.utils.StringUtils

/**
 * The mac arrives in raw form. formatKey gives the key used for caches, bind lookups and event
 * ids, and parseMac gives the text passed to listeners.
 */
fun onDeviceDataUpdate(mac: String, data: IDeviceData){
    // The mock check covers only the four packet types that drive syncing, so time responses,
    // confirmations and SpO2 packets still pass.
    if (NativeMockHandler.shouldIgnoreRealDeviceData(mac) &&
        (
            data is AHCGMStatus ||
                data is AHBloodSugarData ||
                data is AHCGMSampling ||
                data is AHCGMHistory
            )
    ) {
        NativeSyncHandler.logFile(
            "#Mock.Suppress.RealData >> mac=${NativeSyncHandler.formatKey(mac)},type=${data.javaClass.simpleName}"
        )
        return
    }
    // 已请求配对时：除 AHCGMStatus 外不转发设备数据
    val macFmt = NativeSyncHandler.formatKey(mac)
    // Status packets still pass here, so the bind flow can receive device info, including the
    // secret key, from the AHCGMStatus branch below.
    if (NativeBindHandler.hasBindRequest(macFmt) && data !is AHCGMStatus) {
        NativeSyncHandler.logFile("#BindRequest.SuppressData >> mac=$macFmt,type=${data.javaClass.simpleName}")
        return
    }
    if(data is AHSpO2){
        // SpO2 packets are reshaped into a glucose record. Only a positive value reaches
        // listeners, and no pending sync event is queued for it.
        val sugarData = BloodSugarData.transformTest(data, mac)
        if(sugarData.value > 0) {
            NativeSyncHandler.notifyDataChanged(StringUtils.parseMac(mac), sugarData, NativeDataType.BloodSugar)
        }
    }else if(data is AHCGMSampling) {
        val macKey = NativeSyncHandler.formatKey(mac)
        // A non-positive interval from the device falls back to 15; for example, interval 0 gives
        // intervalSec 15.
        val interval = if (data.interval > 0) data.interval else 15
        val batch = HfSamplingBatch.transform(
            data = data,
            mac = mac,
            intervalSec = interval,
        )
        val cmd = data.cmd
        val isEndMarker = data.isEndPacket
        // End markers are told apart by command, because the indexed-resend response and the
        // streaming sampling response each close a different phase of the session.
        val isIndexSamplingRetransEnd = isEndMarker && cmd == AHCGMCmd.IndexSamplingDataResp.value
        val isStreamSamplingEnd = data.isEndPacket && cmd == AHCGMCmd.SamplingDataResp.value
        // A batch with any packetIndex above 0 counts as data even with no points. Only packet 0
        // with no points is checked as a possible end marker.
        if (batch.pointCount > 0 || batch.packetIndex > 0) {
            // 有采样点或 packetIndex>0：交给 SyncSessionManager 并上报事件。
            NativeSyncHandler.logFile(
                "#HF.Sampling mac=$macKey pkt=${batch.packetIndex} intervalSec=$interval points=${batch.pointCount}"
            )
            SyncSessionManager.onSamplingData(mac, batch)
            val json = Gson().toJson(batch)
            val eventId = NativeSyncHandler.buildHfSamplingBatchEventId(macKey, batch)
            NativeSyncHandler.emitPendingSyncEvent(
                deviceMacText = StringUtils.parseMac(mac),
                key = macKey,
                type = NativeDataType.HfSampling,
                dataJson = json,
                eventId = eventId,
                model = batch,
            )
        } else {
            // packetIndex=0 且无点位：区分「索引重传结束」与「流式结束」。
            if (isIndexSamplingRetransEnd) {
                NativeSyncHandler.logFile(
                    "#Native.Sampling.Index.End >> mac=$macKey,cmd=0xCF,packetIndex=0"
                )
                SyncSessionManager.onSamplingIndexRetransmissionEnd(mac)
                // Returning here skips the stream-end check, so an indexed-resend end never also
                // closes the stream.
                return
            }
            if (isStreamSamplingEnd) {
                SyncSessionManager.onSamplingStreamEnd(mac)
            }
            // An empty packet 0 that matches neither end command is dropped without logging.
            return
        }
    }else if(data is AHBloodSugarData){
        // A sync end packet for the sync command closes the history stream. It is still
        // transformed and emitted as an event at the end of this branch.
        if(data.isSyncEndPacket && data.cmd == AHCGMCmd.SyncDataResp.value) {
            // 同步结束包：结束历史流
            SyncSessionManager.onHistoryStreamEnd(mac)
        } else if(data.cmd == AHCGMCmd.HistoryDataResp.value) {
            val src = data.srcData
            // A history response whose raw data is null, empty or shorter than 14 is taken as the
            // end of an index resend. It still falls through to the bridge and the event below.
            val isHistoryIndexEnd = src == null || src.isEmpty() || src.size < 14
            if (isHistoryIndexEnd) {
                NativeSyncHandler.logFile(
                    "#Native.History.Index.End >> mac=${NativeSyncHandler.formatKey(mac)},cmd=0xCC,packetIndex=0"
                )
                SyncSessionManager.onHistoryIndexRetransmissionEnd(mac)
            }
        }
        // 非同步结束包：尝试历史桥接并请求 D5
        if (!data.isSyncEndPacket) {
            // Every non-end packet, whatever its command, is offered to the session as a possible
            // history point.
            SyncSessionManager.tryIngestRealtimeAsHistoryBridge(
                mac,
                data.utc,
                data.srcValue,
                data.isHistoryMarker,
                data.isSyncEndPacket,
            )
            SyncSessionManager.requestD5OnGlucose(mac)
        }
        val macKey = NativeSyncHandler.formatKey(mac)
        // The record is built for every glucose packet, including sync end packets, because it is
        // emitted unconditionally at the end of this branch.
        val glucoseData = BloodSugarData.transform(data, mac, 180)
        // 非同步结束、非历史标记、cmd=0xC1 且 utc>0：交给前台服务，有效血糖值时请求刷新
        if (!data.isSyncEndPacket && !data.isHistoryMarker && data.cmd == AHCGMCmd.LatestDataResp.value && glucoseData.utc > 0L) {
            // History replays and end packets therefore never update the foreground service or
            // trigger a flush.
            BleForegroundServiceController.onGlucoseFromAppHolder(
                glucoseData,
                DeviceSampleIntervalCache.needsThreeMinuteChartPhaseGate(macKey),
            )
            if (glucoseData.value > 0.0) {
                // This calls the registered flush callback; with none registered, it does nothing.
                PendingFlushBridge.requestFlush()
            }
        }
        val json = Gson().toJson(glucoseData)
        val eventId = NativeSyncHandler.buildBloodSugarEventId(macKey, glucoseData)
        NativeSyncHandler.emitPendingSyncEvent(
            deviceMacText = StringUtils.parseMac(mac),
            key = macKey,
            type = NativeDataType.BloodSugar,
            dataJson = json,
            eventId = eventId,
            model = glucoseData,
        )
    }else if(data is AHCGMStatus){
        val macKey = NativeSyncHandler.formatKey(mac)
        // Battery is cached before the bind check, so it is recorded even while pairing is
        // pending.
        DeviceBatteryCache.update(mac, data.battery)
        val deviceInfo = NativeDeviceInfo.transform(data, mac)
        // A zero or negative interval leaves any previously cached interval in place.
        if (deviceInfo.interval > 0) {
            DeviceSampleIntervalCache.update(macKey, deviceInfo.interval)
        }
        // The bind handler, the pending device-info cache and listeners all see the status before
        // the bind gate below decides whether syncing continues.
        NativeBindHandler.onDeviceInfoReceived(macKey, deviceInfo)
        NativeSyncHandler.cachePendingDeviceInfo(macKey, deviceInfo)
        NativeSyncHandler.notifyDataChanged(StringUtils.parseMac(mac), deviceInfo, NativeDataType.DeviceInfo)
        // 配对请求中：不进入后续同步流程
        if (NativeBindHandler.hasBindRequest(macKey)) {
            NativeSyncHandler.logFile(
                "#BindRequest.SuppressSync >> mac=$macKey,awaitSecretKey=${deviceInfo.secretKey.isBlank()}",
            )
            return
        }
        // Only outside a bind request does device info reach the sync session.
        SyncSessionManager.onDeviceInfo(mac, deviceInfo)
    }else if(data is AHCGMTimeResp) {
        // The reported history and sampling sizes go to the session, and the raw packet is also
        // forwarded as a generic data packet.
        SyncSessionManager.onHistoryTimeResponse(mac, data.historySize, data.samplingSize)
        NativeSyncHandler.notifyDataChanged(StringUtils.parseMac(mac), data, NativeDataType.DataPacket)
    }else if(data is AHCGMHistory){
        val macKey = NativeSyncHandler.formatKey(mac)
        val history = HistorySummary.transform(data, mac, 180)
        SyncSessionManager.onHistoryData(mac, history)
        val json = Gson().toJson(history)
        val eventId = NativeSyncHandler.buildHistoryEventId(macKey, history)
        NativeSyncHandler.emitPendingSyncEvent(
            deviceMacText = StringUtils.parseMac(mac),
            key = macKey,
            type = NativeDataType.HistoryData,
            dataJson = json,
            eventId = eventId,
            model = history,
        )
    }else if(data is AHCGMConfirm) {
        // Only clear-data confirmations reach the session, with their response code. Every
        // confirmation is still forwarded to listeners.
        if(data.cmd == AHCGMCmd.ClearDataResp.value) {
            SyncSessionManager.onClearConfirm(mac, data.respCode, data.cmd)
        }
        NativeSyncHandler.notifyDataChanged(StringUtils.parseMac(mac), data, NativeDataType.DataPacket)
    }else {
        // Packets matching none of the branches above are forwarded raw as generic data packets,
        // with no session handling.
        NativeSyncHandler.notifyDataChanged(StringUtils.parseMac(mac), data, NativeDataType.DataPacket)
    }
}
