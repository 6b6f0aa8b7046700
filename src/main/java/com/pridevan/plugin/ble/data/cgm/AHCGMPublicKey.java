/*
 * Interprets a key-exchange response. A payload of at least 65 bytes is kept as the device's key,
 * while a shorter non-empty one yields only its first byte, read as a response code.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.util.Arrays;

public class AHCGMPublicKey extends IDeviceData {
    private byte[] remoteKey;
    private int respCode;

    public AHCGMPublicKey(byte[] srcData) {
        this.srcData = srcData;
        respCode=0;
        remoteKey=null;
        if(srcData!=null&&srcData.length>=65){
            // The array itself is stored, not copied, and respCode stays 0; null or empty input
            // leaves respCode at 0 and remoteKey null.
            remoteKey=srcData;
        }else if(srcData!=null&&srcData.length>0){
            respCode= toUnsignedInt(srcData[0]) ;
        }
    }

    public byte[] getRemoteKey() {
        return remoteKey;
    }

    public int getRespCode() {
        return respCode;
    }

    public void setRemoteKey(byte[] remoteKey) {
        this.remoteKey = remoteKey;
    }

    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    @Override
    public String toString() {
        return "AHCGMPublicKey{" +
                ",remoteKey="+ Arrays.toString(remoteKey)+
                ",respCode="+respCode +
                '}';
    }
}
