/*
 * Rebuilds the sensor's side of the key exchange and record encryption with standard JCA calls,
 * and checks that AojEcCrypto and AojPacket agree with it. The first test runs ECDH from both ends
 * and compares the derived AES keys. The second seals live, history and sampling records the way
 * the sensor does, frames them with AojPacketTest.frame, and checks the decoded readings. The
 * static helpers here are package-visible so other tests in the package can reuse them.
 */
package com.pridevan.plugin.ble.device.proto.aoj;

import static com.pridevan.plugin.ble.device.proto.aoj.AojPacketTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData;
import com.pridevan.plugin.ble.data.cgm.AHCGMHistory;
import com.pridevan.plugin.ble.data.cgm.AHCGMSampling;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AojEcCryptoTest {

    /**
     * A 12-byte GCM nonce, the standard GCM IV length. Each frame carries it after the ciphertext,
     * so the parser reads it from there.
     */
    private static final byte[] IV = "twelve-bytes".getBytes();

    /** Uncompressed P-256 point: 04 ‖ X ‖ Y, each coordinate 32 bytes. */
    static byte[] x963(PublicKey key) {
        // The cast only works for EC keys. getW gives the public point, whose affine coordinates
        // are encoded below.
        ECPoint w = ((ECPublicKey) key).getW();
        // 1 prefix byte plus two 32-byte coordinates gives 65 bytes.
        byte[] out = new byte[65];
        out[0] = 4;
        put(w.getAffineX(), out, 1);
        put(w.getAffineY(), out, 33);
        return out;
    }

    private static void put(BigInteger coordinate, byte[] out, int at) {
        // toByteArray is big-endian two's complement. It can return 33 bytes, with a leading zero
        // sign byte, or fewer than 32 bytes when the high bytes are zero.
        byte[] b = coordinate.toByteArray();
        int n = Math.min(b.length, 32);
        // Copies the lowest n bytes right-aligned into the 32-byte slot. This drops a sign byte,
        // and a 31-byte coordinate lands one byte in, with the first byte left at zero.
        System.arraycopy(b, b.length - n, out, at + 32 - n, n);
    }

    /** HKDF-SHA256 with a salt of 13 zero bytes and info F0..F9, first 16 bytes. */
    static byte[] hkdf(byte[] secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // HKDF extract step: HMAC keyed with the 13-byte zero salt over the shared secret gives
        // the pseudo-random key.
        mac.init(new SecretKeySpec(new byte[13], "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        // Expand step: T(1) = HMAC(PRK, info ‖ 0x01), with info being the ten bytes F0 through F9.
        // One 32-byte block is enough for a 16-byte AES-128 key.
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        for (int i = 0xF0; i <= 0xF9; i++) {
            mac.update((byte) i);
        }
        return Arrays.copyOf(mac.doFinal(new byte[] {1}), 16);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            // ByteArrayOutputStream.write(byte[], int, int) throws no checked exception, so concat
            // needs no throws clause.
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** AES-GCM as the sensor encrypts its records: ciphertext ‖ 16-byte tag. */
    static byte[] seal(SecretKey key, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, so doFinal returns the ciphertext followed by the 16-byte tag.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, IV));
        return cipher.doFinal(plain);
    }

    /** A 16-byte reading: utc, temperature x0.1, glucose float, three signals x0.0001. */
    static byte[] record(int utc, float glucose) {
        // Big-endian, as ByteBuffer's default: 4-byte utc, 250 (25.0 degrees at x0.1), 4-byte
        // float glucose, then 1000, 2000 and 3000 (0.1, 0.2 and 0.3 at x0.0001), 16 bytes in all.
        return ByteBuffer.allocate(16).putInt(utc).putShort((short) 250).putFloat(glucose)
                .putShort((short) 1000).putShort((short) 2000).putShort((short) 3000).array();
    }

    @Test
    public void keyExchangeAgreesWithTheDevice() throws Exception {
        // The app key pair comes from the code under test, while the device pair comes straight
        // from JCA on secp256r1 (P-256), so the test does not depend on AojEcCrypto for both ends.
        KeyPair app = AojEcCrypto.generateEcKeyPair();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair device = generator.generateKeyPair();

        // The 0xDB payload is the app's public key in X9.63 form.
        assertArrayEquals(x963(app.getPublic()), AojEcCrypto.toX963Bytes(app.getPublic()));

        // The device side computes the shared secret from its private key and the app's public
        // key. ECDH gives the same secret from either end.
        KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
        ecdh.init(device.getPrivate());
        ecdh.doPhase(app.getPublic(), true);
        byte[] deviceKey = hkdf(ecdh.generateSecret());

        // The app derives the same AES-128 key from the device's 0xCB key.
        SecretKey appKey = AojEcCrypto.deriveAesKey(app.getPrivate(), x963(device.getPublic()));
        // Equal bytes show that deriveAesKey uses the same salt, info and length as hkdf above.
        assertArrayEquals(deviceKey, appKey.getEncoded());
    }

    @Test
    public void encryptedRecordsDecryptToReadings() throws Exception {
        // Sixteen ASCII bytes give an AES-128 key.
        SecretKey key = new SecretKeySpec("sixteen-byte-key".getBytes(), "AES");

        // 0xC1 live reading: ct ‖ tag ‖ IV.
        byte[] live = concat(seal(key, record(1700000000, 6.5f)), IV);
        AHBloodSugarData reading = (AHBloodSugarData) new AojPacket(frame(0xC1, live), key).getDataObj();
        assertEquals(1700000000L, reading.getUtc());
        assertEquals(6.5, reading.getValue(), 1e-9);
        // 250 x 0.1 gives 25.0, and the signals 1000 and 3000 x 0.0001 give 0.1 and 0.3.
        assertEquals(25.0, reading.getTemperature(), 1e-9);
        assertEquals(0.1, reading.getWeSignal(), 1e-9);
        assertEquals(0.3, reading.getCeSignal(), 1e-9);

        // 0xC3 history: ct ‖ tag ‖ IV ‖ packet index, the records in order.
        byte[] records = concat(record(1700000060, 5.0f), record(1700000120, 5.5f));
        // Both records are sealed together as one 32-byte ciphertext, and the packet index 7 comes
        // after the IV.
        byte[] history = concat(seal(key, records), IV, new byte[] {7});
        AHCGMHistory rows = (AHCGMHistory) new AojPacket(frame(0xC3, history), key).getDataObj();
        assertEquals(7, rows.getPacketIndex());
        assertEquals(2, rows.getList().size());
        // The second record's utc and value come back, so the plaintext is split every 16 bytes,
        // in order.
        assertEquals(1700000120L, rows.getList().get(1).getUtc());
        assertEquals(5.5, rows.getList().get(1).getValue(), 1e-9);

        // 0xCF sampling: utc + 3 bytes ‖ ct ‖ tag ‖ IV ‖ index; a reading is at utc + offset x 15 s.
        byte[] sample = ByteBuffer.allocate(16).putShort((short) 250).putFloat(7.0f).putShort((short) 4)
                .putShort((short) 90).putShort((short) 1000).putShort((short) 2000).putShort((short) 3000).array();
        // Seven bytes: the base utc followed by three zero bytes, all in clear ahead of the
        // ciphertext.
        byte[] header = ByteBuffer.allocate(7).putInt(1700000000).array();
        byte[] sampling = concat(header, seal(key, sample), IV, new byte[] {3});
        AHCGMSampling samples = (AHCGMSampling) new AojPacket(frame(0xCF, sampling), key).getDataObj();
        assertEquals(3, samples.getPacketIndex());
        // The sample's third short is 4, and 1700000000 + 4 x 15 s gives 1700000060. The short 90
        // after it is the battery.
        assertEquals(1700000060L, samples.getList().get(0).getUtc());
        assertEquals(7.0, samples.getList().get(0).getValue(), 1e-9);
        assertEquals(90, samples.getList().get(0).getBattery());
    }
}
