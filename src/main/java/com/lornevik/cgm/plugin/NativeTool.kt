/*
 * Maps a native setting request onto an SDK sync setting. The type string is parsed into
 * NativeSettingType, and only the CGMSetting type is turned into a value, by CGMSetting.convert on
 * the payload.
 */
package com.lornevik.cgm.plugin

import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.lornevik.cgm.plugin.model.NativeSetting
import com.lornevik.cgm.plugin.model.NativeSettingType
import com.lornevik.cgm.plugin.setting.CGMSetting
import com.lornevik.cgm.utils.FileLogger

object NativeTool {

    /**
     * 将 NativeSetting 转换为 BTDeviceSyncSetting
     * @return BTDeviceSyncSetting，失败返回 null
     */
    fun toSetting(nativeSetting: NativeSetting, device: BTDeviceInfo): BTDeviceSyncSetting? {
        val type = NativeSettingType.parseType(nativeSetting.type)

        return when (type) {
            NativeSettingType.CGMSetting -> {
                CGMSetting.convert(nativeSetting.payload)
            }
            else -> {
                // Every other parsed type is logged with its raw type string and yields null.
                FileLogger.writeLog("failed to create setting,undefined = ${nativeSetting.type}")
                null
            }
        }
    }
}
