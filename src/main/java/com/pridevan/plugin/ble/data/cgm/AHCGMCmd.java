/*
 * Maps the one-byte command codes of the CGM protocol to names: requests use the 0xD_ range,
 * device responses use the 0xC_ range, and any unmatched code maps to Unknown.
 */
package com.pridevan.plugin.ble.data.cgm;

public enum AHCGMCmd {
    Unknown(0x00),
    SyncLatestData(0xD1),//最新采样数据
    SyncTime(0xD2),//设置时间
    SyncSamplingData(0xD3),//历史采样数据
    ClearData(0xD4), //数据清除
    QueryStatus(0xD5), //状态查询
    ConfigMode(0xD6), //进入配置模式
    Disconnect(0xD7), //断开连接
    PushSecretKey(0xDB), //推送公钥


    IndexHistoryData(0xDC),//使用索引的历史数据
    IndexSamplingData(0xDD),//使用索引的采样数据


    LatestDataResp(0xC1),
    SyncTimeResp(0xC2),
    SyncDataResp(0xC3),
    ClearDataResp(0xC4),
    QueryStatusResp(0xC5),
    ConfigModeResp(0xC6),
    DisconnectResp(0xC7),

    SecretKeyResp(0xCB),
    HistoryDataResp(0xCC),
    IndexSamplingDataResp(0xCF),
    SamplingDataResp(0xCE),


    ;
    private int value;

    AHCGMCmd(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    public static AHCGMCmd getCmd(int value) {
        for (AHCGMCmd cmd : AHCGMCmd.values()) {
            if (cmd.getValue()==value){
                return cmd;
            }
        }
        return AHCGMCmd.Unknown;
    }

    /**
     * Builds the request code by keeping the low nibble and forcing the high nibble to D; for
     * example, SyncDataResp 0xC3 becomes 0xD3, SyncSamplingData. A result with no constant, such
     * as 0xDE from 0xCE, comes back from getCmd as Unknown.
     */
    public static AHCGMCmd getRequestCmd(AHCGMCmd resp) {
        if(resp==null){
            return Unknown;
        }
        int cmd = resp.getValue();
        cmd=cmd&0x0F;
        cmd=cmd|0xD0;
        return getCmd(cmd);
    }
}
