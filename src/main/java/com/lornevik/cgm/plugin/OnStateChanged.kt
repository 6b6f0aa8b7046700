/*
 * Handles connection state changes for a device. After the mock gate, listeners and the bind
 * handler are notified and the link phase is recorded. While a bind request is open, a failed or
 * dropped link stops the SDK's auto-connect and schedules a pair reconnect when the bind handler
 * asks for it, and nothing else runs. Otherwise the link watchdog is adjusted, and per-device
 * progress sets record how far the connection got. Those sets later decide whether a keep-alive is
 * scheduled after a drop.
 */
package com.lornevik.cgm.plugin

import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.data.BTConnectState
import com.lornevik.cgm.service.BleForegroundServiceController
import com.lornevik.cgm.utils.StringUtils

fun onStateChanged(mac:String, state: BTConnectState){
    // Unlike the data gate, this drops every state change for a mocked device, so listeners see no
    // real connection events.
    if (NativeMockHandler.shouldIgnoreRealDeviceData(mac)) {
        NativeSyncHandler.logFile(
            "#Mock.Suppress.RealConnect >> mac=${NativeSyncHandler.formatKey(mac)},state=${state}"
        )
        return
    }
    val macKey = NativeSyncHandler.formatKey(mac)
    NativeSyncHandler.notifyStateChanged(StringUtils.parseMac(mac), state)

    // 记录连接阶段
    val linkPhase = NativeSyncHandler.noteLinkPhase(mac, state, "sdkCallback")
    // The bind handler sees every state, whether or not a bind request is open.
    NativeBindHandler.onConnectStateChanged(mac, state)

    if (NativeBindHandler.hasBindRequest(macKey)) {
        when (state) {
            BTConnectState.ConnectFailure -> {
                if (NativeBindHandler.shouldBlockAutoReconnect(macKey)) {
                    NativeSyncHandler.logFile(
                        "#BindRequest.HoldReconnect >> mac=$macKey,state=$state,note=waitSystemBond",
                    )
                    // The stop is marked as intentional before auto-connect is stopped. The
                    // foreground service is then refreshed, and a pair reconnect is scheduled if
                    // the bind handler needs one.
                    NativeSyncHandler.markIntentionalStopAutoConnect()
                    AHDevicePlugin.getInstance().stopAutoConnect()
                    BleForegroundServiceController.refreshFromAppHolder("bindHoldReconnect")
                    NativeBindHandler.schedulePairReconnectIfNeeded(mac)
                }
            }
            BTConnectState.Disconnect -> {
                if (NativeBindHandler.shouldBlockAutoReconnect(macKey)) {
                    NativeSyncHandler.logFile(
                        "#BindRequest.HoldReconnect >> mac=$macKey,state=$state,note=waitSystemBond",
                    )
                    NativeSyncHandler.markIntentionalStopAutoConnect()
                    AHDevicePlugin.getInstance().stopAutoConnect()
                    BleForegroundServiceController.refreshFromAppHolder("bindHoldReconnect")
                    NativeBindHandler.schedulePairReconnectIfNeeded(mac)
                }
            }
            else -> {}
        }
        // Returning here skips the watchdog and the progress sets, so a connection made during
        // binding does not count toward sync progress.
        return
    }

    // 无配对请求：按连接阶段调整链路看门狗
    NativeSyncHandler.applyLinkWatchdogHint(mac, linkPhase)

    when(state){
        BTConnectState.Connecting -> {
            // The three sets record, per formatted key, whether a connect was tried, whether the
            // GATT link came up and whether the connection fully succeeded.
            NativeSyncHandler.syncAttemptedConnect.add(macKey)
        }
        BTConnectState.GattConnected -> {
            NativeSyncHandler.syncReachedLink.add(macKey)
        }
        BTConnectState.ConnectSuccess -> {
            NativeSyncHandler.cancelStaleBondWatchdog(macKey)
            NativeSyncHandler.syncReachedSuccess.add(macKey)
            NativeSyncHandler.clearUnbondedProbe(macKey)
        }
        BTConnectState.ConnectFailure -> {
            NativeSyncHandler.cancelStaleBondWatchdog(macKey)
            NativeSyncHandler.maybeBondAfterUnbondedProbe(mac)
            // A keep-alive is scheduled only for a device that has reached ConnectSuccess. A
            // failure before that point gets only the cleanup above.
            if (NativeSyncHandler.syncReachedSuccess.contains(macKey)) {
                NativeSyncHandler.scheduleKeepAliveAfterUnexpectedDisconnect(mac, "afterSuccess.$state")
            }
        }
        BTConnectState.Disconnect -> {
            NativeSyncHandler.cancelStaleBondWatchdog(macKey)
            NativeSyncHandler.maybeBondAfterUnbondedProbe(mac)
            if (NativeSyncHandler.syncReachedSuccess.contains(macKey)) {
                NativeSyncHandler.scheduleKeepAliveAfterUnexpectedDisconnect(mac, "afterSuccess.$state")
            }
        }
        else -> {}
    }
}
