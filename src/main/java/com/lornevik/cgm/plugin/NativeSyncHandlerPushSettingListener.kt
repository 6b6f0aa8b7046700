/*
 * Turns a device setting callback into a coroutine result: either outcome resumes the continuation
 * with a NativeSetResponse.
 */
package com.lornevik.cgm.plugin

import com.pridevan.plugin.ble.OnSettingListener
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.lornevik.cgm.plugin.model.NativeSetResponse
import kotlin.Result
import kotlin.coroutines.Continuation

class NativeSyncHandlerPushSettingListener internal constructor(private val setting: BTDeviceSyncSetting, private val continuation: Continuation<NativeSetResponse>) : OnSettingListener() {
    override fun onFailure(errorCode: Int) {
        // Failure resumes normally rather than with an exception, so the flag is false and error
        // code 133 becomes "133".
        continuation.resumeWith(Result.success(NativeSetResponse(setting.deviceMac, false, String.format("%d", errorCode))))
    }

    override fun onSuccess(mac: String?) {
        // Reports setting.deviceMac, not the callback's mac, with code "0".
        continuation.resumeWith(Result.success(NativeSetResponse(setting.deviceMac, true, String.format("%d", 0))))
    }
}
