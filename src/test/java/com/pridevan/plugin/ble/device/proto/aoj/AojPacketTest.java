/*
 * Fixes the AOJ frame format and how AojPacket picks a data object from a reply's code. frame()
 * builds a frame the way the sensor does and is shared with AojEcCryptoTest. The first test checks
 * that an outgoing command encodes to the same bytes. The second decodes status, history, key and
 * confirmation replies with a null key, since none of them is encrypted.
 */
package com.pridevan.plugin.ble.device.proto.aoj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData;
import com.pridevan.plugin.ble.data.cgm.AHCGMCmd;
import com.pridevan.plugin.ble.data.cgm.AHCGMConfirm;
import com.pridevan.plugin.ble.data.cgm.AHCGMPublicKey;
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting;
import com.pridevan.plugin.ble.data.cgm.AHCGMStatus;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class AojPacketTest {

    /** A frame as the sensor sends it: AA | length (payload + 3) | 05 | cmd | data | XOR of all but AA. */
    static byte[] frame(int cmd, byte... data) {
        // AA (1) + length (2) + 05 (1) + cmd (1) + data + checksum (1) gives data + 6 bytes.
        ByteBuffer buf = ByteBuffer.allocate(data.length + 6);
        // The length field is the data length + 5, so three data bytes give 00 08, as in the
        // expected command below.
        buf.put((byte) 0xAA).putShort((short) (data.length + 5)).put((byte) 5).put((byte) cmd).put(data);
        byte xor = 0;
        // The XOR starts at index 1, so the AA header is left out and the length bytes, 05, cmd
        // and data are included.
        for (int i = 1; i < buf.position(); i++) {
            xor ^= buf.get(i);
        }
        // array() returns the whole backing buffer, which the checksum exactly fills.
        return buf.put(xor).array();
    }

    /**
     * Lets bytes be written as plain ints such as 0xDC without casts; only the low 8 bits of each
     * value are kept.
     */
    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void commandFrameCarriesLengthAndChecksum() {
        AHCGMSetting indexHistory = new AHCGMSetting(AHCGMCmd.IndexHistoryData);
        indexHistory.setHistoryIndex(Arrays.asList(1, 2));
        // The data is the count 2 followed by the indices 1 and 2. The checksum
        // 00^08^05^DC^02^01^02 works out step by step as 08, 0D, D1, D3, D2, D0.
        byte[] expected = bytes(0xAA, 0x00, 0x08, 0x05, 0xDC, 0x02, 0x01, 0x02, 0xD0);
        assertArrayEquals(expected, indexHistory.encodeCmdBytes());
        // The replies below are framed the same way.
        assertArrayEquals(expected, frame(0xDC, bytes(2, 1, 2)));
    }

    @Test
    public void repliesAreParsedByTheirCode() {
        // 0xC5 status, 18 bytes: start time, 3 spare bytes, init time, interval, battery, version,
        // magnetic state, history and raw sizes.
        byte[] status = ByteBuffer.allocate(18).putInt(1700000000).put(new byte[3]).putShort((short) 60)
                .putShort((short) 180).put((byte) 87).put((byte) 123).put((byte) 0)
                .putShort((short) 300).putShort((short) 2400).array();
        // A null key works here because the status reply is not encrypted.
        AHCGMStatus info = (AHCGMStatus) new AojPacket(frame(0xC5, status), null).getDataObj();
        assertEquals(1700000000L, info.getStartTime());
        // The 60 written before the interval (the init time) is not checked; 180 is the interval.
        assertEquals(180, info.getInterval());
        assertEquals(87, info.getBattery());
        // The version byte 123 comes back as "1.2.3", and isNewVersion is true for it.
        assertEquals("1.2.3", info.getVersion());
        assertTrue(info.isNewVersion());
        assertEquals(300, info.getHistorySize());
        assertEquals(2400, info.getRawSize());

        // A history reply under 13 bytes ends the history sync.
        AHBloodSugarData end = (AHBloodSugarData) new AojPacket(frame(0xC3, bytes(0)), null).getDataObj();
        assertEquals(0xC3, end.getCmd());
        assertTrue(end.isSyncEndPacket());
        // A plain 14-byte history record is a reading: utc, temperature, glucose and two signals.
        byte[] record = ByteBuffer.allocate(14).putInt(1765780000).putShort((short) 250).putFloat(6.2f).array();
        AHBloodSugarData plain = (AHBloodSugarData) new AojPacket(frame(0xC3, record), null).getDataObj();
        assertEquals(1765780000L, plain.getUtc());
        // A zero delta holds because a float written with putFloat reads back bit for bit.
        assertEquals(6.2f, plain.getValue(), 0);

        // A key reply without a key carries a response code only, so the app pushes a new key.
        AHCGMPublicKey noKey = (AHCGMPublicKey) new AojPacket(frame(0xCB, bytes(2)), null).getDataObj();
        assertNull(noKey.getRemoteKey());
        assertEquals(2, noKey.getRespCode());

        // Any other code is a confirmation with its first byte, or 0 for a frame without data.
        AHCGMConfirm cleared = (AHCGMConfirm) new AojPacket(frame(0xC4, bytes(1)), null).getDataObj();
        assertEquals(0xC4, cleared.getCmd());
        assertEquals(1, cleared.getRespCode());
        // With no data the length is 5, and the checksum 00^05^05^C7 is C7.
        AHCGMConfirm bare = (AHCGMConfirm) new AojPacket(frame(0xC7), null).getDataObj();
        assertEquals(0xC7, bare.getCmd());
        assertEquals(0, bare.getRespCode());
    }
}
