/*
 * Puts a connection straight into GattClientManager's private gattClients map, keyed by the MAC
 * without colons, with no GATT connect. It then checks that removeClient, given a malformed
 * address, leaves that entry in place. The entry is removed at the end because the manager is a
 * singleton that other tests share.
 */
package com.pridevan.plugin.ble.device.logic;

import static org.junit.Assert.assertTrue;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.link.gatt.ConnectMode;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The connections held by address, as the app's start set them up. */
@RunWith(RobolectricTestRunner.class)
public class GattClientManagerTest {

    @Test
    public void removingAMalformedAddressLeavesTheClients() {
        GattClientManager clients = GattClientManager.getInstance();
        BTDeviceInfo info = new BTDeviceInfo();
        info.setMacAddress("C0:FF:EE:00:00:07");
        // Reflection exposes the live private map, so writes to it change the manager's state
        // directly.
        Map<String, DeviceConnection> held = ReflectionHelpers.getField(clients, "gattClients");
        held.put("C0FFEE000007", new DeviceConnection(RuntimeEnvironment.getApplication(), info, ConnectMode.Sync));

        // "C0:FF:EE:00:07" has five groups instead of six, so it must not resolve to the held key
        // C0FFEE000007.
        clients.removeClient("C0:FF:EE:00:07");
        assertTrue(clients.hasClient("C0FFEE000007"));
        held.remove("C0FFEE000007");
    }
}
