/*
 * Static helpers that turn Bluetooth addresses and UUIDs into the text forms used in logs and as
 * map keys. The class also offers a few small readings of platform version and elapsed time.
 */
package com.pridevan.plugin.ble.utils;

import android.os.Build;

import com.pridevan.plugin.ble.data.BTTimePeriod;

import java.util.UUID;

/**
 * Address, UUID and time helpers for logs and map keys.
 */
public abstract class AddressUtils {

    /**
     * Every UUID on the Bluetooth base ends with this tail. Together with a leading "0000" it
     * marks a 16-bit UUID.
     */
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * A UUID on the Bluetooth base is shortened to its 16-bit part, e.g. "FFE1"; any other UUID
     * is printed in full.
     */
    public static String formatUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String value = uuid.toString();
        // 0000ffe1-0000-1000-8000-00805f9b34fb passes both checks, and characters 4 to 8 give
        // "ffe1", which becomes "FFE1". A UUID with other leading digits fails the prefix check
        // and is printed whole.
        if (value.startsWith("0000") && value.endsWith(BASE_UUID_SUFFIX)) {
            return value.substring(4, 8).toUpperCase();
        }
        return value;
    }

    /**
     * Accepts 12 hex digits with or without ':' or '-' separators and returns the upper-case
     * colon form, e.g. "aabbccddeeff" gives "AA:BB:CC:DD:EE:FF". Anything else gives null.
     */
    public static String normalizeAddress(String address) {
        if (address == null) {
            return null;
        }
        // Separators are removed before the pattern check, so a mix such as "aa-bb:ccddeeff" is
        // accepted. Any other character, such as a space, fails the check.
        String hex = address.replace(":", "").replace("-", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{12}")) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            // Copies two hex digits per step and puts a colon before every pair except the first.
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * The broadcast ID form used for listener callbacks: upper-case without colons.
     */
    public static String formatAddress(String address) {
        if (address == null) {
            return null;
        }
        // Upper-cases and drops colons only. Dashes stay, and the length is never checked, so the
        // input is not reshaped the way normalizeAddress reshapes it.
        return address.toUpperCase().replace(":", "");
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Seconds elapsed since startTime (milliseconds), as text.
     */
    public static String formatDuration(long startTime) {
        // Integer division cuts off the remainder, so 1999 ms gives "1". A startTime in the future
        // gives a negative number.
        return String.valueOf((System.currentTimeMillis() - startTime) / 1000L);
    }

    /**
     * No periods are defined besides UNKNOWN.
     */
    public static BTTimePeriod getTimePeriod(long startTime) {
        // startTime is not read.
        return BTTimePeriod.UNKNOWN;
    }
}
