/*
 * Static converters between byte arrays, hex text and small integers. Each hex method splits a
 * byte into its high nibble, then its low nibble, and looks both up in one digit table. Null input
 * returns null rather than throwing, except in readUInt16LE.
 */
package com.pridevan.plugin.ble.utils;

import java.nio.charset.StandardCharsets;

/**
 * Byte and hex conversions shared by the packet, data and log classes.
 */
public abstract class HexUtils {

    /**
     * Indexes 0 to 15 map a nibble to its upper-case digit.
     */
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex without separators, e.g. {0x0A, 0xFF} gives "0AFF". Null gives null, so the
     * result can be read back with hexToBytes.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign bits. (byte) 0xFF >> 4 is -1, and & 0x0F
            // turns it into 15, which gives 'F'.
            chars[i * 2] = HEX_CHARS[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_CHARS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Same result as bytesToHex, as is toHex.
     */
    public static String toHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String toHex(byte[] bytes) {
        return bytesToHex(bytes);
    }

    /**
     * Hex pairs separated by spaces, e.g. "0A FF", for log dumps.
     */
    public static String toHexDump(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Uses the same nibble split as bytesToHex. An empty array gives an empty string.
            sb.append(HEX_CHARS[(bytes[i] >> 4) & 0x0F]).append(HEX_CHARS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Decodes characteristic text such as a revision string; NUL padding and blanks at either end
     * are dropped.
     */
    public static String toText(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /**
     * Either case is accepted. Null, an odd length or a non-hex character gives null.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length cannot form whole pairs. An empty string passes this check and gives an
        // empty array.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a non-hex character, and the check below turns that
            // into null for the whole string.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // "aF" gives a high nibble of 10 and a low nibble of 15, so the byte is 0xAF.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static int unsignedByte(byte value) {
        // (byte) -1 gives 255.
        return value & 0xFF;
    }

    public static int unsignedShort(short value) {
        return value & 0xFFFF;
    }

    public static int toSignedShort(short value) {
        // Widening keeps the sign, so (short) 0xFFFF gives -1.
        return value;
    }

    /**
     * A command code is the unsigned value of its byte, e.g. (byte) 0xD5 gives 0xD5.
     */
    public static int toCmdCode(byte value) {
        return unsignedByte(value);
    }

    /**
     * 0x12 gives 12.
     */
    public static int bcdToDecimal(byte value) {
        // Each nibble is read as one decimal digit. A nibble above 9 is not rejected: 0x1A gives
        // 10 + 10 = 20.
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }

    /**
     * Unsigned 16-bit little-endian value of the first two bytes, e.g. {0xEA, 0x07} gives 2026.
     */
    public static int readUInt16LE(byte[] bytes) {
        // Needs at least two bytes. A shorter array throws ArrayIndexOutOfBoundsException, and
        // null throws NullPointerException.
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
    }
}
