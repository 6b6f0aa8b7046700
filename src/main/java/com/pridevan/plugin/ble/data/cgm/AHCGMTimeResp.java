/*
 * Decodes a response payload holding a result flag, the device runtime, data counts, a bind state
 * and an error code. getErrorDesc turns the error code into a reset-cause text. Payloads of 10
 * bytes or more are read with a sampling count, shorter ones without it. Read errors are caught
 * and printed, so the constructor does not throw on short input. Fields read before the failure
 * keep their values.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHCGMTimeResp extends IDeviceData {

    /**
     * True when the first payload byte is 0.
     */
    private boolean respCode;
    private int runtime;
    private int historySize;
    private int samplingSize;
    private int bindState;
    private int errorCode;

    public AHCGMTimeResp(byte[] bytes) {
        this.srcData = bytes;
        // Null or empty input leaves every field at its default. errorCode is then 0, so
        // getErrorDesc still returns the code 0 text.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        // The long layout needs 11 bytes. At exactly 10, the final errorCode read underflows and
        // is caught, leaving errorCode 0 while the earlier fields keep their values.
        if (bytes.length >= 10) {
            try {
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
                respCode = this.toUnsignedInt(byteBuffer.get()) == 0;//1, 成功0
                runtime = byteBuffer.getInt();//4, 设备运行时长
                historySize = this.toUnsignedInt(byteBuffer.getShort());//2, 长度
                samplingSize = this.toUnsignedInt(byteBuffer.getShort());//2, 长度
                bindState = this.toUnsignedInt(byteBuffer.get());//1
                errorCode = this.toUnsignedInt(byteBuffer.get());//1, 错误码
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // The short layout is 9 bytes with no sampling count, so samplingSize stays 0.
            // Payloads under 9 bytes stop at the first field that is missing.
            try {
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
                respCode = this.toUnsignedInt(byteBuffer.get()) == 0; //1, 成功0
                runtime = byteBuffer.getInt(); //4, 设备运行时长
                historySize = this.toUnsignedInt(byteBuffer.getShort()); //2, 长度
                bindState = this.toUnsignedInt(byteBuffer.get()); //1
                errorCode = this.toUnsignedInt(byteBuffer.get()); //1, 错误码
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRespCode() {
        return respCode;
    }

    public int getRuntime() {
        return runtime;
    }

    public int getHistorySize() {
        return historySize;
    }

    public int getSamplingSize() {
        return samplingSize;
    }

    public void setRespCode(boolean respCode) {
        this.respCode = respCode;
    }

    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public void setSamplingSize(int samplingSize) {
        this.samplingSize = samplingSize;
    }

    public int getBindState() {
        return bindState;
    }

    public void setBindState(int bindState) {
        this.bindState = bindState;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return describeErrorCode(this.errorCode);
    }

    /**
     * Codes 0 to 7 map to reset causes: leaving EM4, power-on, external pin, watchdog timeout, M33
     * core lockup, software reset, power fault and debug interface. Any other code gives an empty
     * string.
     */
    public static String describeErrorCode(int code) {
        switch (code) {
            case 0:
                return "退出EM4重启";
            case 1:
                return "设备上电重启";
            case 2:
                return "外部引脚触发复位";
            case 3:
                return "看门狗超时";
            case 4:
                return "M33内核异常锁死";
            case 5:
                return "软件主动复位";
            case 6:
                return "电源异常";
            case 7:
                return "调试接口触发复位";
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        // Shows the decoded error text next to the raw code, so a code outside 0 to 7 prints an
        // empty errorDesc.
        return "AHCGMTimeResp{" +
                ",respCode=" + respCode +
                ",runtime=" + runtime +
                ",historySize=" + historySize +
                ",samplingSize=" + samplingSize +
                ",bindState=" + bindState +
                ",errorCode=" + errorCode +
                ",errorDesc=" + this.getErrorDesc() +
                '}';
    }
}
