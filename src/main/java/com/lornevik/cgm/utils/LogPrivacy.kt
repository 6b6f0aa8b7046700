/*
 * Masks MAC addresses, glucose-like numeric values and secret fields in a log message before it is
 * written to disk. redactForDisk applies the patterns in a fixed order, and maskMac reduces any
 * address to asterisks plus its last four hex digits.
 */
package com.lornevik.cgm.utils

/**
 * 落盘日志脱敏：对敏感字段打码。
 */
object LogPrivacy {
    private val MAC_COLON = Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")
    private val MAC_PLAIN = Regex("(?i)\\b[0-9a-f]{12}\\b")
    private val NUMERIC_PHI = Regex(
        "(?i)(value|smooth|glu|glucose|blood|血糖)\\s*[=:]\\s*[0-9]+(?:\\.[0-9]+)?"
    )
    private val SECRET_FIELDS = Regex(
        "(?i)(secretKey|dataKey|token|authorization|password|passphrase)\\s*[=:]\\s*[^\\s,}\\]]+"
    )
    private val MAC_FIELD = Regex("(?i)(mac|macAddress|Mac)\\s*[=:](\\s*[0-9a-f:]{8,})")

    @JvmStatic
    fun maskMac(mac: String?): String {
        // Separators are dropped and letters upper-cased, e.g. "aa:bb:cc:dd:ee:ff" becomes
        // "****EEFF"; a blank value, or one shorter than four characters, gives only "****".
        if (mac.isNullOrBlank()) return "****"
        val hex = mac.replace(":", "").uppercase()
        if (hex.length < 4) return "****"
        return "****" + hex.takeLast(4)
    }

    @JvmStatic
    fun redactForDisk(message: String): String {
        var out = message
        // Colon-form MACs are masked first, so MAC_FIELD later sees "mac=****EEFF", which it no
        // longer matches.
        out = MAC_COLON.replace(out) { maskMac(it.value) }
        out = MAC_PLAIN.replace(out) { maskMac(it.value) }
        out = MAC_FIELD.replace(out) { mr ->
            "${mr.groupValues[1]}=${maskMac(mr.groupValues[2].trim())}"
        }
        // Keeps the field name but replaces the separator and the number, e.g. "glucose: 6.5"
        // becomes "glucose=***".
        out = NUMERIC_PHI.replace(out) { mr ->
            "${mr.groupValues[1]}=***"
        }
        out = SECRET_FIELDS.replace(out) { mr ->
            "${mr.groupValues[1]}=***"
        }
        return out
    }
}
