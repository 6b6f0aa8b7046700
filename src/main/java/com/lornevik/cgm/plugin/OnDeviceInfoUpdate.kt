/*
 * During an open bind request, each device info update asks the bind handler whether the secret
 * key may now be ready.
 */
package com.lornevik.cgm.plugin

import com.pridevan.plugin.ble.data.BTDeviceInfo

fun onDeviceInfoUpdate(mac:String, info: BTDeviceInfo){
    NativeSyncHandler.log("onDeviceInfoUpdate=${mac},state=${info}")
    val macKey = NativeSyncHandler.formatKey(mac)
    val hasBind = NativeBindHandler.hasBindRequest(macKey)

    if (hasBind) {
        NativeBindHandler.onBindMaybeSecretKeyReady(mac, "deviceInfoUpdate")
    }
}
