/*
 * Resets the protocol registry to its defaults and filters a map holding one AOJ device and one
 * with no protocol. Only the AOJ device must come back, and only once, even though AOJ is
 * registered under two services. A LinkedHashMap keeps the input order fixed, so a list comparison
 * is exact.
 */
package com.pridevan.plugin.ble.device.proto;

import static org.junit.Assert.assertEquals;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTProtocolType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The registry as resetRegistry sets it up: AOJ stands under two services. */
@RunWith(RobolectricTestRunner.class)
public class BleProtocolRegistryTest {

    @Test
    public void filterByProtocolKeepsEachMatchingDeviceOnce() {
        BleProtocolRegistry registry = BleProtocolRegistry.getInstance();
        // The registry is a singleton, so it is reset first in case other tests changed it.
        registry.resetRegistry();
        BTDeviceInfo aoj = new BTDeviceInfo();
        aoj.setMacAddress("D8:00:11:22:33:F0");
        aoj.setProtocolType(BTProtocolType.AOJ.toString());
        // No protocol type is set on this device, so no registered protocol can match it.
        BTDeviceInfo unknown = new BTDeviceInfo();
        unknown.setMacAddress("A4:C1:38:00:12:34");
        Map<String, BTDeviceInfo> devices = new LinkedHashMap<>();
        devices.put(aoj.getMacAddress(), aoj);
        devices.put(unknown.getMacAddress(), unknown);

        assertEquals(Collections.singletonList(aoj), registry.filterByProtocol(devices));
    }
}
