/*
 * Parses a JSON sync setting with Gson into CGMSetting, then builds an AHCGMSetting from it:
 * dataCmd chooses the command, and interval, dataType and a non-empty historyIndex are copied
 * over.
 */
package com.lornevik.cgm.plugin.setting

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.pridevan.plugin.ble.data.cgm.AHCGMCmd
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting
import com.google.gson.Gson

data class CGMSetting(
    var interval: UInt = 0U,
    var dataCmd: UInt = 0U,
    var dataType: Int = 0,
    var historyIndex: List<Int>? = null,
) {
    companion object {
        fun convert(str: String): BTDeviceSyncSetting {
            val setting = Gson().fromJson(str, CGMSetting::class.java)

            return AHCGMSetting(
                AHCGMCmd.getCmd(setting.dataCmd.toInt()),
            ).also { cgmSetting ->
                cgmSetting.interval = setting.interval.toInt()
                cgmSetting.dataType = setting.dataType
                // A null or empty historyIndex leaves whatever value the AHCGMSetting already
                // holds instead of overwriting it.
                if (setting.historyIndex?.isNotEmpty() == true) {
                    cgmSetting.historyIndex = setting.historyIndex
                }
            }
        }
    }
}
