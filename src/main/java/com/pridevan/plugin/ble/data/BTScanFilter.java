/*
 * Holds scan settings, a scan mode code and a list of device types, as a plain mutable bean that
 * performs no checks on either value.
 */
package com.pridevan.plugin.ble.data;

import java.util.List;

public class BTScanFilter {
    private int scanMode;

    private List<BTDeviceType> types;

    public BTScanFilter() {
        scanMode = 2;
    }


    /**
     * Leaves scanMode at Java's int default 0, not the 2 set by the no-argument constructor; the
     * list is stored as given.
     */
    public BTScanFilter(List<BTDeviceType> types) {
        this.types = types;
    }

    public int getScanMode() {
        return scanMode;
    }

    public List<BTDeviceType> getTypes() {
        return types;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public void setTypes(List<BTDeviceType> types) {
        this.types = types;
    }

    @Override
    public String toString() {
        return "BTScanFilter{" +
                ", scanMode=" + scanMode +
                ", types=" + types +
                '}';
    }

}
