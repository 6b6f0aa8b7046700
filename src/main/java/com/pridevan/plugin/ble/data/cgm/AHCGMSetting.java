/*
 * Builds the byte frames sent to a continuous glucose monitor over BLE. A caller constructs the
 * setting with a command, sets the parameter that command carries, then calls encodeCmdBytes.
 * encodeCmdBytes writes the blood glucose meter type byte, the command byte and the parameters.
 * formatBytes then wraps that payload in a 0xaa header, a two-byte big-endian length and an XOR
 * checksum. Each encode reads the current field values, so parameters must be set first.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class AHCGMSetting extends BTDeviceSyncSetting {


    /**
     * Sent as the single parameter byte only by QueryStatus; stays 0 when never set.
     */
    private int initState;


    /**
     * Sent only by ConfigMode as one byte, so only its low 8 bits reach the device, e.g. 300 goes
     * out as 44.
     */
    private int interval;

    //公钥
    private byte[] publicKey;
    //历史数据序号
    private List<Integer> historyIndex;
    /**
     * Sent as one byte only by ClearData; stays 0 when never set.
     */
    private int dataType;

    /**
     * Stores the command's numeric value in the inherited cmd field, which encodeCmdBytes compares
     * against each AHCGMCmd value.
     */
    public AHCGMSetting(AHCGMCmd cmd) {
        super();
        this.cmd = cmd.getValue();
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public List<Integer> getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(List<Integer> historyIndex) {
        this.historyIndex = historyIndex;
    }

    /**
     * Sign extension can set high bits in the int, but the caller keeps only the low 8 bits, and
     * those equal the XOR of the raw bytes; an empty array gives 0.
     */
    private int checkXor(byte[] bytes) {
        int checksum = 0;
        for (byte srcByte : bytes) {
            checksum = checksum ^ srcByte;
        }
        return checksum;
    }

    /**
     * The length field counts the payload, its own two bytes and the checksum byte, but not the
     * header. A three-byte payload gives length 6 and a 7-byte frame: aa 00 06, payload, checksum.
     * The checksum covers only the length and payload, so it is taken from dataBytes before the
     * header is written. Both buffers are 20 bytes larger than the payload and trimmed to
     * position.
     */
    private byte[] formatBytes(byte[] bytes) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(bytes.length + 20).order(ByteOrder.BIG_ENDIAN);
        dataBuffer.putShort((short) (bytes.length + 3));
        dataBuffer.put(bytes);
        byte[] dataBytes = Arrays.copyOf(dataBuffer.array(), dataBuffer.position());
        int xor = checkXor(dataBytes);
        ByteBuffer frameBuffer = ByteBuffer.allocate(bytes.length + 20).order(ByteOrder.BIG_ENDIAN);
        frameBuffer.put((byte) 0xaa);
        frameBuffer.put(dataBytes);
        frameBuffer.put((byte) xor);
        return Arrays.copyOf(frameBuffer.array(), frameBuffer.position());
    }

    /**
     * Picks the payload by comparing cmd with each command value in turn, and sends the trimmed
     * payload to formatBytes. If PushSecretKey has a null key, or either index command has a null
     * list, the comparison moves on to the later branches.
     */
    @Override
    public byte[] encodeCmdBytes() {
        if (this.cmd == AHCGMCmd.SyncTime.getValue()) {
            // Whole seconds since the Unix epoch as a four-byte big-endian int, giving a six-byte
            // payload.
            int time = (int) (System.currentTimeMillis() / 1000);
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte) cmd);
            byteBuffer.putInt(time);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        } else if (this.cmd == AHCGMCmd.ConfigMode.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte) cmd);
            byteBuffer.put((byte) interval);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        } else if (this.cmd == AHCGMCmd.PushSecretKey.getValue() && this.publicKey != null) {
            // Key bytes follow the command byte as they are, with no length prefix; the buffer is
            // sized from the key.
            ByteBuffer byteBuffer = ByteBuffer.allocate(20 + publicKey.length).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte) cmd);
            byteBuffer.put(publicKey);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if (this.cmd == AHCGMCmd.IndexHistoryData.getValue() && this.historyIndex != null) {
            // Type, command, count byte, then one byte per index: indices [1, 2] give a five-byte
            // payload ending 02 01 02. The count and each index keep only their low 8 bits, and a
            // null element fails on unboxing.
            ByteBuffer byteBuffer = ByteBuffer.allocate(20 + historyIndex.size()).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte) cmd);
            byteBuffer.put((byte) historyIndex.size());
            for (Integer index : this.historyIndex){
                byteBuffer.put((byte)(int)index);
            }
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if (this.cmd == AHCGMCmd.IndexSamplingData.getValue() && this.historyIndex != null) {
            // Same layout as IndexHistoryData, built from the same historyIndex list.
            ByteBuffer byteBuffer = ByteBuffer.allocate(20 + historyIndex.size()).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte) cmd);
            byteBuffer.put((byte) historyIndex.size());
            for (Integer index : this.historyIndex){
                byteBuffer.put((byte)(int)index);
            }
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if (this.cmd == AHCGMCmd.QueryStatus.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte) cmd);
            byteBuffer.put((byte) initState);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if (this.cmd == AHCGMCmd.ClearData.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte) cmd);
            byteBuffer.put((byte) dataType);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        } else {
            // Commands without parameters still send one 0x00 byte, so their payload is three
            // bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte) cmd);
            byteBuffer.put((byte) 0x00);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }
    }


    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    public int getInitState() {
        return initState;
    }

    public void setInitState(int initState) {
        this.initState = initState;
    }

    @Override
    public String toString() {
        return "AHCGMSetting{," +
                "interval=" + interval +
                ",publicKey=" + HexUtils.bytesToHex(publicKey) +
                ",cmd=" + cmd +
                ",dataType=" + dataType+
                ",historyIndex=" + historyIndex +
                '}';
    }


}
