/*
 * Decoded result holding only a command code and a response code. Unlike the base class, cmd has a
 * public setter here, so it can be set after construction, while respCode comes with the
 * constructor.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * Reply to a command that carries only a response code, e.g. ClearDataResp.
 */
public class AHCGMConfirm extends IDeviceData {
    private int respCode;

    /**
     * utc, srcData and measureTime keep their defaults; only respCode is set here.
     */
    public AHCGMConfirm(int respCode) {
        this.respCode = respCode;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getRespCode() {
        return respCode;
    }

    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    @Override
    public String toString() {
        return "AHCGMConfirm{" +
                ", cmd=" + cmd +
                ", respCode=" + respCode +
                '}';
    }
}
