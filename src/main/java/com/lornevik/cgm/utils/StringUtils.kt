/*
 * Pure string helpers that normalize and compare MAC addresses and clean BLE device names; none of
 * them keep state.
 */
package com.lornevik.cgm.utils

/**
 * MAC and device name helpers.
 */
object StringUtils {

    /**
     * "aabbccddeeff" or "aa:bb:cc:dd:ee:ff" gives "AA:BB:CC:DD:EE:FF". Anything that is not 12 hex
     * digits once colons are dropped is returned unchanged.
     */
    fun parseMac(mac: String): String {
        val hex = mac.replace(":", "").uppercase()
        // Example: "aa:bb:cc" leaves only 6 hex digits and comes back unchanged, as does any
        // 12-character string holding a letter such as G.
        if (hex.length != 12 || !hex.all { it in '0'..'9' || it in 'A'..'F' }) return mac
        // chunked(2) splits "AABBCCDDEEFF" into six pairs that are joined again with colons.
        return hex.chunked(2).joinToString(":")
    }

    /** Compares two MACs ignoring colons and case. */
    fun isEqualMac(mac1: String, mac2: String): Boolean =
        mac1.replace(":", "").equals(mac2.replace(":", ""), ignoreCase = true)

    /** Drops NUL padding and surrounding blanks; null gives "". */
    fun normalizeBleDeviceName(name: String?): String =
        name?.replace("\u0000", "")?.trim().orEmpty()
}
