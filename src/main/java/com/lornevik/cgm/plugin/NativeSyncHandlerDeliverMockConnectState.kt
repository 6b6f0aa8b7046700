/*
 * Passes a mock connection state unchanged to NativeSyncHandler.notifyStateChanged for the display
 * MAC.
 */
package com.lornevik.cgm.plugin

import com.pridevan.plugin.ble.data.BTConnectState

internal fun deliverMockConnectState(
    displayMac: String,
    state: BTConnectState
) = NativeSyncHandler.notifyStateChanged(displayMac, state)
