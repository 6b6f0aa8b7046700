/*
 * Parses one inbound CGM frame. A header byte comes first; for header 0xAA the frame goes on with
 * a big-endian 16-bit body length, a type byte, a command byte, the payload and a trailing check
 * byte. The command byte picks the data object that wraps the payload. Sampling payloads and
 * longer history/sync payloads are handed over with the AES key. Latest-data payloads and short
 * sync/history payloads are decrypted here first, and any other command becomes a confirm object.
 * With any other header, only srcData and header are set, and getDataObj returns null.
 */
package com.pridevan.plugin.ble.device.proto.aoj;

import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData;
import com.pridevan.plugin.ble.data.cgm.AHCGMCmd;
import com.pridevan.plugin.ble.data.cgm.AHCGMConfirm;
import com.pridevan.plugin.ble.data.cgm.AHCGMHistory;
import com.pridevan.plugin.ble.data.cgm.AHCGMPublicKey;
import com.pridevan.plugin.ble.data.cgm.AHCGMSampling;
import com.pridevan.plugin.ble.data.cgm.AHCGMStatus;
import com.pridevan.plugin.ble.data.cgm.AHCGMTimeResp;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class AojPacket
{
	public static final int PACKET_CMD_CGM = 0xAA;

	private int header;

	// body
	private int type;
	private int cmd;
	private byte[] payload;

	private int checkNum;

	private byte[] srcData;

	private int battery;
	private IDeviceData dataObj;
	
	public AojPacket(byte[] data, SecretKey secKey)
	{		
		srcData = data;

		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
		// Read unsigned so that 0xAA compares as 170, not -86.
		this.header = HexUtils.unsignedByte(buf.get());

		if( this.header == PACKET_CMD_CGM ) {
            parseBody(buf, data.length, secKey);
		}
	}
	
	public IDeviceData getDataObj() {
		return dataObj;
	}
	
	@Override
	public String toString() {
		return "AojPacket{" +
			", srcData=" + Arrays.toString(srcData) +
		    ", type=" + type +
            ", cmd=" + cmd +
		    ", payload=" + Arrays.toString(payload) +
			", battery=" + battery +
			", checkNum=" + checkNum +
			", dataObj=" + dataObj +
		    '}';
	}

	private void parseBody(ByteBuffer buf, int length, SecretKey secKey) {
		int bodyLen = HexUtils.unsignedShort(buf.getShort());

		this.type = HexUtils.unsignedByte(buf.get());
		this.cmd = HexUtils.unsignedByte(buf.get());

		// bodyLen counts type, cmd and payload, hence the minus 2; the frame has 6 fixed bytes
		// (header, two length bytes, type, cmd, check), so the payload is capped at what the frame
		// holds. Example: a 20-byte frame with bodyLen 16 gives min(14, 14) = 14; a bodyLen of 100
		// is still capped at 14.
		int payloadLen = Math.min((bodyLen - 2), (length - 6));
		// With no payload bytes, payload stays null and the check byte is read straight after cmd.
		if( payloadLen > 0 && payloadLen < length ) {
			this.payload = new byte[payloadLen];
			buf.get(payload, 0, payload.length);			
		}

		if(this.cmd == AHCGMCmd.LatestDataResp.getValue() || this.cmd == AHCGMCmd.SyncDataResp.getValue() || this.cmd == AHCGMCmd.HistoryDataResp.getValue()) {
			// Sync and history payloads over 14 bytes are taken as history records; 14 or fewer
			// fall through to the blood-sugar path, the same as LatestDataResp.
			if((this.cmd == AHCGMCmd.SyncDataResp.getValue() || this.cmd == AHCGMCmd.HistoryDataResp.getValue()) &&
					(this.payload != null && this.payload.length > 14)) {	// HistoryData
				this.dataObj = new AHCGMHistory(AHCGMCmd.getCmd(this.cmd), this.payload, secKey);	// CgmHistory	
			} else {
                // decryptPayload can return the plaintext, the unchanged bytes or null, and
                // AHBloodSugarData receives whichever comes back.
                this.payload = decryptPayload(this.payload, secKey);
                this.dataObj = new AHBloodSugarData(AHCGMCmd.getCmd(this.cmd), this.payload, 0L, 0);	// BloodSugar
            }
		}else if(this.cmd == AHCGMCmd.IndexSamplingDataResp.getValue() || this.cmd == AHCGMCmd.SamplingDataResp.getValue()) {	// IndexSamplingData
			this.dataObj = new AHCGMSampling(AHCGMCmd.getCmd(this.cmd), this.payload, secKey);
		}else if(this.cmd == AHCGMCmd.QueryStatusResp.getValue()) {	// Query Status
			this.dataObj = new AHCGMStatus(this.payload);
		}else if(this.cmd == AHCGMCmd.SecretKeyResp.getValue()) {
            this.dataObj = new AHCGMPublicKey(this.payload);		}
		else if(this.cmd == AHCGMCmd.SyncTimeResp.getValue()) {
            this.dataObj = new AHCGMTimeResp(this.payload);
        }
		else {
			// Any other command, unrecognised ones included, gives a confirm whose response code
			// is the first payload byte; with no payload the code stays as constructed.
			AHCGMConfirm cgmConfirm = new AHCGMConfirm(0);
	    	cgmConfirm.setCmd(this.cmd);
	    	if(payload != null && payload.length > 0)
	    		cgmConfirm.setRespCode(HexUtils.unsignedByte(payload[0]));
			this.dataObj = cgmConfirm;
		}
		// Read last, after the payload, so its position depends on payloadLen; it is stored but
		// not checked here.
		this.checkNum = HexUtils.unsignedByte(buf.get());
	}

	// Payload layout: ciphertext followed by a 12-byte IV; returns null if decryption fails.
	private byte[] decryptPayload(byte[] rawPayload, SecretKey secKey) {

    	try {
    		// Below 41 bytes, or without a key, the payload is returned undecrypted. At 41 bytes
    		// the split leaves 29 ciphertext bytes, 16 of them the GCM tag, so 13 plaintext bytes.
    		if(secKey != null && rawPayload != null && rawPayload.length >= 41) {
    			ByteBuffer byteBuf = ByteBuffer.wrap(rawPayload);
    			byte[] cipherBytes = null;
    			byte[] iv = new byte[12];

    			int cipherLen = (rawPayload.length - iv.length);
    			cipherBytes = new byte[cipherLen];

    			byteBuf.get(cipherBytes, 0, cipherBytes.length);
    			// The IV is the last 12 bytes, read after the ciphertext.
    			byteBuf.get(iv, 0, iv.length);

			    return AojEcCrypto.decryptAesGcm(secKey, iv, cipherBytes);
    		}
		}catch(Exception ex) {
    		ex.printStackTrace();
    		rawPayload = null;
    	}
		return rawPayload;
    }
}
