/*
 * Sets up key exchange and payload decryption for the CGM protocol. generateEcKeyPair makes a
 * secp256r1 pair, and toX963Bytes encodes its public key as 65 uncompressed bytes. decodePublicKey
 * turns the device's 65-byte key back into a PublicKey. deriveAesKey runs ECDH between the two
 * keys, then HKDF-SHA256 with the static salt and info, to get the 16-byte AES key that
 * decryptAesGcm uses. Every method except decryptAesGcm prints any exception and returns null, so
 * callers must null-check each step.
 */
package com.pridevan.plugin.ble.device.proto.aoj;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class AojEcCrypto {
	// Placeholder: set to the HKDF salt shared with the device.
	static byte[] hkdfSalt = new byte[13];
	
	/**
	 * Passed as the HKDF info input; changing any byte gives a different AES key from the same
	 * shared secret.
	 */
	static byte[] hkdfInfo = { (byte) 0xf0, (byte) 0xf1, (byte) 0xf2, (byte) 0xf3, (byte) 0xf4,
							   (byte) 0xf5, (byte) 0xf6, (byte) 0xf7, (byte) 0xf8, (byte) 0xf9 };
	
	static {
        // Ensure the BouncyCastle Provider is added if not already present
        if (Security.getProperty(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
	
	/**
	 * Each call uses a fresh SecureRandom; on failure the stack trace is printed and null is
	 * returned instead of throwing.
	 */
	public static KeyPair generateEcKeyPair() {
		try {
			final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
	        keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
	        return keyPairGenerator.generateKeyPair();
		}catch(Exception ex) {
			ex.printStackTrace();
    	}
		return null;
	}
	
	public static byte[] toX963Bytes(final PublicKey publicKey) {
        if(null != publicKey && publicKey instanceof ECPublicKey) {
    		final ECPublicKey ecKey = (ECPublicKey)publicKey;
            final ECPoint point = ecKey.getW();
            // toByteArray is two's complement, so a coordinate can come back as 33 bytes (a
            // leading 0x00 sign byte when its top bit is set) or shorter than 32 bytes when it has
            // leading zero bytes; the branches below normalise both cases to exactly 32.
            byte[] x = point.getAffineX().toByteArray();
            byte[] y = point.getAffineY().toByteArray();

            byte[] ret = new byte[65];	// uncompressed format
            //The first byte is 0x04 for uncompressed format and X and Y coordinates in big-endian
            ret[0] = 0x04;
            // Short case example: a 31-byte X is copied to offset 1+32-31 = 2, leaving ret[1] as
            // the zero pad; the else branch drops exactly one leading sign byte.
            if(x.length <= 32)
                System.arraycopy(x, 0, ret, 1 + 32 - x.length, x.length);	// X, left-padded with zeros
            else
                System.arraycopy(x, 1, ret, 1, 32);			// X without the sign byte
            
            // Y follows the same rules at base offset 33, so bytes 33..64 always hold Y.
            if(y.length <=32)
                System.arraycopy(y, 0, ret, 33 + 32 - y.length, y.length);
            else
                System.arraycopy(y, 1, ret, 33, 32);		// Y
            return ret;
        }
        // Reached for null and for non-EC public keys.
        return null;
    }
	
	public static PublicKey decodePublicKey(byte[] x963) {
		// Only the 65-byte form with prefix byte 4 is accepted; any other length or prefix prints
		// an error and gives null.
		try {
			 // Ensure the byte array represents an uncompressed ECPoint
            if (x963.length == 65 && x963[0] == 4) {
                // Extract X and Y coordinates
            	final byte[] x = Arrays.copyOfRange(x963, 1, 33);
            	// Signum 1 below makes both coordinates non-negative whatever their top bit, the
            	// inverse of the sign-byte stripping in toX963Bytes.
            	final byte[] y = Arrays.copyOfRange(x963, 33, 65);

                // Create ECPoint
            	final ECPoint ecPoint = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));

                // Retrieve ECParameterSpec for secp256r1
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                // Curve parameters are looked up by name on every call, so the point is always
                // read on secp256r1, the same curve generateEcKeyPair uses.
                parameters.init(new ECGenParameterSpec("secp256r1"));
                ECParameterSpec ecSpec = parameters.getParameterSpec(ECParameterSpec.class);

                // Create ECPublicKeySpec
                ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint, ecSpec);

                // Create ECPublicKey
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                return keyFactory.generatePublic(pubKeySpec);
            } else {
                System.err.println("Invalid X9.63 uncompressed format input.");
                return null;
            }
		}catch(Exception ex) {
			ex.printStackTrace();
    	}
		return null;
	}
	
    public static SecretKey deriveAesKey(PrivateKey userPrivateKey, byte[] devicePublicKey) {

    	try {
	    	// A malformed device key makes this null; doPhase then throws, and the catch returns
	    	// null.
	    	PublicKey deviceEcPublicKey = decodePublicKey(devicePublicKey);
	    	
	        // Key Agreement ---------------------------------
	        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
	        keyAgreement.init(userPrivateKey);
	        keyAgreement.doPhase(deviceEcPublicKey, true);
	        // For ECDH this is the X coordinate of the shared point, 32 bytes on P-256, used as
	        // the HKDF input key material.
	        byte[] sharedSecret = keyAgreement.generateSecret();
	        
	        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
	        hkdf.init(new HKDFParameters(sharedSecret, hkdfSalt, hkdfInfo));

	        // AES-128 key, so the length is 16 bytes
	        byte[] aesKeyBytes = new byte[16];
	        // The HKDF output is cut to 16 bytes, an AES-128 key; the same private key, device
	        // key, salt and info always give the same key.
	        hkdf.generateBytes(aesKeyBytes, 0, aesKeyBytes.length);

	        return new SecretKeySpec(aesKeyBytes, "AES");
	    }catch(Exception ex) {
			ex.printStackTrace();
    	}
    	return null;
    }
    
    public static byte[] decryptAesGcm(SecretKey aesKey, byte[] iv, byte[] ciphertext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    	Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    	// ciphertext must end with the 16-byte tag; on a tag mismatch doFinal throws
    	// AEADBadTagException, a BadPaddingException, and returns no data.
    	GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);  // 128 is the tag length in bits
    	cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmSpec);
        return cipher.doFinal(ciphertext);
    }
}
