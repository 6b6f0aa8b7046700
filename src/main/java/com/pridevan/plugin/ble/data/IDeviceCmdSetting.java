/*
 * Describes one command to write to a device, given either as raw bytes or as a string, together
 * with a write position. encodeCmdBytes turns whichever form is present into the bytes to send.
 * The inherited cmd field holds a numeric command code, and the constructor used decides it.
 */
package com.pridevan.plugin.ble.data;

import com.pridevan.plugin.ble.utils.HexUtils;
import com.pridevan.plugin.ble.utils.PayloadFormat;

public class IDeviceCmdSetting extends BTDeviceSyncSetting {
    private boolean autoFormat;
    private byte[] cmdBytes;
    private String cmdStr;
    private String writePosition;
    private BTProtocolType protocol;
    private int strFormat;
    /**
     * In the string form, cmd is fixed at 0xff01 and strFormat starts at the UTF code, so the
     * string is sent as text unless setStrFormat later selects the HEX code.
     */
    public IDeviceCmdSetting(String cmdStr, String writePosition) {
        super();
        this.autoFormat = false;
        this.protocol = BTProtocolType.Unknown;
        this.strFormat = PayloadFormat.UTF.getCode();
        this.cmdStr=cmdStr;
        this.writePosition = writePosition;
        this.cmd = 0xff01;
    }
    /**
     * In the byte form, cmd comes from the first byte through HexUtils.toCmdCode; protocol stays
     * null and strFormat stays 0, because only the string constructor sets them.
     */
    public IDeviceCmdSetting(byte[] cmdBytes, String writePosition) {
        super();
        this.cmdBytes = cmdBytes;
        this.autoFormat = false;
        this.writePosition = writePosition;
        if(cmdBytes!=null&&cmdBytes.length>0){
            this.cmd = HexUtils.toCmdCode(cmdBytes[0]);
        }
    }
    @Override
    public byte[]  encodeCmdBytes(){
        if(cmdBytes!=null&&cmdBytes.length>0){
            return cmdBytes;
        }else if(cmdStr!=null&&cmdStr.length()!=0){
            if(strFormat==PayloadFormat.HEX.getCode()){
               return HexUtils.hexToBytes(cmdStr);
            }else{
                return cmdStr.getBytes();
            }
        }else{
            return null;
        }
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    public byte[] getCmdBytes() {
        return cmdBytes;
    }

    public String getCmdStr() {
        return cmdStr;
    }

    public BTProtocolType getProtocol() {
        return protocol;
    }

    public int getStrFormat() {
        return strFormat;
    }

    public String getWritePosition() {
        return writePosition;
    }

    public boolean isAutoFormat() {
        return autoFormat;
    }

    public void setAutoFormat(boolean autoFormat) {
        this.autoFormat = autoFormat;
    }

    public void setCmdBytes(byte[] cmdBytes) {
        this.cmdBytes = cmdBytes;
    }

    public void setCmdStr(String cmdStr) {
        this.cmdStr = cmdStr;
    }

    public void setProtocol(BTProtocolType protocol) {
        this.protocol = protocol;
    }

    public void setStrFormat(int strFormat) {
        this.strFormat = strFormat;
    }

    public void setWritePosition(String writePosition) {
        this.writePosition = writePosition;
    }
}
