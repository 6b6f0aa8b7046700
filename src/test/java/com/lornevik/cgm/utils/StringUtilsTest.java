package com.lornevik.cgm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    private final StringUtils utils = StringUtils.INSTANCE;

    @Test
    public void macFormsAgree() {
        assertEquals("AA:BB:CC:DD:EE:0F", utils.parseMac("aabbccddee0f"));
        assertEquals("AA:BB:CC:DD:EE:0F", utils.parseMac("aa:bb:cc:dd:ee:0f"));
        assertEquals("not-a-mac", utils.parseMac("not-a-mac"));
        assertTrue(utils.isEqualMac("AA:BB:CC:DD:EE:0F", "aabbccddee0f"));
        assertFalse(utils.isEqualMac("AA:BB:CC:DD:EE:0F", "AABBCCDDEE10"));
    }

    @Test
    public void advertisedNameLosesPaddingAndIsNeverNull() {
        assertEquals("CGM-01", utils.normalizeBleDeviceName(" CGM-01\u0000\u0000"));
        assertEquals("", utils.normalizeBleDeviceName(null));
    }
}
