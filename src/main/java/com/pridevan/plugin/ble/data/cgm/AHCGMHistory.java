/*
 * Splits a history response into AHBloodSugarData records, each decoded with the response's own
 * command code. Plain payloads are cut into 14-byte records. Encrypted payloads go through
 * AojEcCrypto.decryptAesGcm, and the plaintext is cut into 16-byte records. The three-argument
 * constructor picks between the two paths by whether a key is given. No constructor sets count, so
 * it stays 0 unless setCount is called.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.device.proto.aoj.AojEcCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class AHCGMHistory extends IDeviceData {
    private List<AHBloodSugarData> list;
    private int count;
    private int packetIndex;

    public AHCGMHistory(List<AHBloodSugarData> list) {
        this.list=list;
    }
    public AHCGMHistory(AHCGMCmd cmd, byte[] srcData) {
        this.cmd = cmd.getValue();
        this.srcData = srcData;
        this.list=new ArrayList<>();
        AHCGMCmd cgmCmd = AHCGMCmd.getCmd(this.cmd);
        if(srcData!=null&&srcData.length>0){
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            // One scratch array is reused for every record, so each record is cloned before it is
            // handed to AHBloodSugarData; a trailing piece shorter than 14 bytes is ignored.
            byte[] bytes =new byte[14];
            while (buffer.remaining()>=14) {
                buffer.get(bytes, 0, 14);
                list.add(new AHBloodSugarData(cgmCmd,bytes.clone(),0,0));
            }
        }
    }
    public AHCGMHistory(AHCGMCmd cmd, byte[] srcData,SecretKey secretKey) {
        this.cmd = cmd.getValue();
        this.srcData = srcData;
        this.list=new ArrayList<>();
        if(secretKey==null){
            decodePacket(srcData);
        }else {
            decryptPacket(srcData, secretKey);
        }
    }
    /**
     * Unlike the two-argument constructor, this do-while always tries at least one record. A
     * length that is not a multiple of 14 makes the last get throw, and the catch keeps the
     * records added before it.
     */
    private void decodePacket(byte[] srcData){
        if(srcData==null||srcData.length==0){return;}
        AHCGMCmd cgmCmd = AHCGMCmd.getCmd(this.cmd);
        try {
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            byte[] bytes =new byte[14];
            int remain= srcData.length;
            do {
                buffer.get(bytes, 0, 14);
                list.add(new AHBloodSugarData(cgmCmd,bytes.clone(),0,0));
                remain-=14;
            }while (remain>0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    // Packet layout: ciphertext, 12-byte IV, 1-byte packet index
    private void decryptPacket(byte[] srcData, SecretKey secretKey){
        if(srcData==null||srcData.length==0){return;}
        AHCGMCmd cgmCmd = AHCGMCmd.getCmd(this.cmd);
        try {
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            byte[] ivByte =new byte[12];
            // Everything except the trailing 13 bytes is ciphertext; for example, a 45-byte packet
            // gives 32 cipher bytes, then the IV, then the index byte. A packet under 13 bytes
            // makes this size negative, which throws into the catch with the list still empty.
            byte[] cipherBytes =new byte[srcData.length-1-ivByte.length];
            buffer.get(cipherBytes, 0, cipherBytes.length);
            buffer.get(ivByte, 0, ivByte.length);
            this.packetIndex=toUnsignedInt(buffer.get());
            byte[] decryptBytes = AojEcCrypto.decryptAesGcm(secretKey, ivByte, cipherBytes);
            ByteBuffer decryptedBuffer = ByteBuffer.wrap(decryptBytes).order(ByteOrder.BIG_ENDIAN);
            int remain= decryptBytes.length;
            do {
                // A fresh array is made on each pass, so no clone is needed. A plaintext length
                // that is not a multiple of 16 throws on the last read, and the earlier records
                // are kept.
                byte[] bytes =new byte[16];
                decryptedBuffer.get(bytes, 0, 16);
                list.add(new AHBloodSugarData(cgmCmd,bytes,0,0));
                remain-=16;
            }while (remain>0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public int getCount() {
        return count;
    }

    public List<AHBloodSugarData> getList() {
        return list;
    }

    public int getPacketIndex() {
        return packetIndex;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(List<AHBloodSugarData> list) {
        this.list = list;
    }

    public void setPacketIndex(int packetIndex) {
        this.packetIndex = packetIndex;
    }

    @Override
    public String toString() {
        return "AHCGMHistory{" +
                ", count=" + count +
                ", packetIndex=" + packetIndex +
                ", list=" + list +
                '}';
    }
}
