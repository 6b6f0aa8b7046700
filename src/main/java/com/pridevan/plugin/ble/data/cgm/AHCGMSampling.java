/*
 * Decrypts one sampling-data packet and expands it into AHBloodSugarData records whose times come
 * from a UTC base carried in the packet header. The constructor runs decryptPacket at once, so the
 * list, packetIndex, interval and endPacket are all settled after construction, while count is
 * never set there. A payload under 7 bytes counts as the end-of-transfer packet. A parse or
 * decryption failure is printed, and the list keeps whatever records were added before it.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.device.proto.aoj.AojEcCrypto;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class AHCGMSampling extends IDeviceData {
    private List<AHBloodSugarData> list;
    private int count;
    private int interval;
    private boolean endPacket;
    private int packetIndex;
    public AHCGMSampling(List<AHBloodSugarData> list) {
        this.list=list;
    }
    public AHCGMSampling(AHCGMCmd cmd, byte[] srcData,SecretKey secretKey) {
        this.cmd = cmd.getValue();
        this.srcData = srcData;
        this.list=new ArrayList<>();
        endPacket=false;
        decryptPacket(srcData,secretKey);
    }
    public int getCount() {
        return count;
    }
    public int getInterval() {
        return interval;
    }
    public List<AHBloodSugarData> getList() {
        return list;
    }

    public int getPacketIndex() {
        return packetIndex;
    }

    // Packet layout: 7-byte UTC header, ciphertext, 12-byte IV, 1-byte packet index
    private void decryptPacket(byte[] srcData, SecretKey secretKey){
        // With no key nothing is parsed and endPacket stays false, so a packet without a key looks
        // the same as an empty one.
        if(srcData==null||srcData.length==0||secretKey==null){return;}
        if(srcData.length<7){
            this.endPacket=true;
            return;}

        try {
            AHCGMCmd cgmCmd = AHCGMCmd.getCmd(this.cmd);
            long utc=0;
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            byte[] bytes =new byte[7];
            buffer.get(bytes, 0, 7);
            // parseUtc reads only the first 4 of the 7 header bytes, as a big-endian int widened
            // to long; the other 3 are skipped.
            utc=parseUtc(bytes);
            System.err.println("utc >>"+utc+";bytes >>"+HexUtils.toHexString(bytes));
            byte[] payload =new byte[srcData.length-7];
            buffer.get(payload, 0, payload.length);
            System.err.println("payload >>"+payload.length+";bytes >>"+HexUtils.toHexDump(payload));
            ByteBuffer payloadBuffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
            byte[] ivByte =new byte[12];
            // srcData.length minus 20 equals the payload minus its last 13 bytes, the IV and the
            // index byte; for example, a 52-byte packet gives 32 cipher bytes. Lengths from 7 to
            // 19 make this negative, which throws into the catch.
            byte[] cipherBytes =new byte[srcData.length-20];
            payloadBuffer.get(cipherBytes, 0, cipherBytes.length);
            System.err.println("dst >>"+cipherBytes.length+"; "+ HexUtils.toHexString(cipherBytes));
            payloadBuffer.get(ivByte, 0, ivByte.length);
            System.err.println("ivByte >>"+HexUtils.toHexString(ivByte));
            this.packetIndex=toUnsignedInt(payloadBuffer.get());
            System.err.println("packetIndex >>"+this.packetIndex);
            byte[] decryptBytes = AojEcCrypto.decryptAesGcm(secretKey, ivByte, cipherBytes);
            ByteBuffer decryptedBuffer = ByteBuffer.wrap(decryptBytes).order(ByteOrder.BIG_ENDIAN);
            int index=0;
            int remain= decryptBytes.length;
            // Each 16-byte plaintext record is decoded with the header UTC as its base, and
            // AHBloodSugarData adds the record's own offset times 15; a record with offset 4 under
            // base 1000 gets utc 1060.
            do {
                byte[] resp =new byte[16];
                decryptedBuffer.get(resp, 0, 16);
                AHBloodSugarData data = new AHBloodSugarData(cgmCmd,resp,utc,index);
                // Set on every pass to the same 15 that AHBloodSugarData uses as its offset step;
                // it stays 0 when no record is decoded.
                this.interval=15;
                list.add(data);
                remain-=16;
                index++;
            }while (remain>0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private long parseUtc(byte[] bytes){
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public boolean isEndPacket() {
        return endPacket;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEndPacket(boolean endPacket) {
        this.endPacket = endPacket;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setList(List<AHBloodSugarData> list) {
        this.list = list;
    }

    public void setPacketIndex(int packetIndex) {
        this.packetIndex = packetIndex;
    }

    @Override
    public String toString() {
        return "AHCGMSampling{" +
                ", cmd=" + cmd +
                ", count=" + count +
                ", interval=" + interval +
                ", endPacket=" + endPacket +
                ", packetIndex=" + packetIndex +
                ", list=" + list +
                '}';
    }
}
