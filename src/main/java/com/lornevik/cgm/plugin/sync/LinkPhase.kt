/*
 * Names the link phases, each with its wire string, and maps a BLE connect state onto one of them;
 * any state not listed falls back to Idle.
 */
package com.lornevik.cgm.plugin.sync

import com.pridevan.plugin.ble.data.BTConnectState

enum class LinkPhase(val wire: String) {
    Idle("Idle"),
    Connecting("Connecting"),
    GattConnected("GattConnected"),
    Ready("Ready"),
    Failed("Failed"),
    ;

    companion object {
        fun fromConnectState(state: BTConnectState): LinkPhase = when (state) {
            BTConnectState.Connecting -> Connecting
            BTConnectState.GattConnected -> GattConnected
            // ConnectSuccess maps to Ready, and a stall firing in Ready is skipped as already
            // successful.
            BTConnectState.ConnectSuccess -> Ready
            BTConnectState.ConnectFailure -> Failed
            BTConnectState.Disconnect -> Idle
            else -> Idle
        }
    }
}
