/*
 * Maps setting type strings to enum entries, falling back to Unknown.
 */
package com.lornevik.cgm.plugin.model

enum class NativeSettingType(val type: String) {
    Unknown(""),
    UserSetting("userSetting"),
    MsgSetting("msgSetting"),
    TimeSetting("timeSetting"),
    CGMSetting("CGMSetting");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or any unmatched string, for example
         * "cgmSetting", yields Unknown.
         */
        fun parseType(value: String?): NativeSettingType {
            return entries.firstOrNull { it.type == value } ?: Unknown
        }
    }
}
