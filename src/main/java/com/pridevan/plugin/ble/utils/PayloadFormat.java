package com.pridevan.plugin.ble.utils;

/**
 * value of payload format for send command font;
 * @ PayloadFormat.UTF = 1
 * @ PayloadFormat.HEX = 2
 */
public enum PayloadFormat {
    /**
     * Codes are 1 and 2, not the ordinals 0 and 1.
     */
    UTF(1), HEX(0x2);

    private int code;

    PayloadFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
