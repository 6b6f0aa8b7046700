/*
 * Drives the singleton sync handler through queue, pull and acknowledge cycles for device info and
 * for readings. Each cycle checks both the pulled maps and the raw strings kept in preferences.
 * INSTANCE and the stored preferences outlive single calls, so each test uses its own MAC and
 * filters pulled events through forMac.
 */
package com.lornevik.cgm.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lornevik.cgm.plugin.model.NativeDeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pending-event queue Dart pulls and acknowledges, kept in SharedPreferences native_sync_cache. */
@RunWith(RobolectricTestRunner.class)
public class NativeSyncHandlerTest {

    private final NativeSyncHandler handler = NativeSyncHandler.INSTANCE;

    /**
     * Keeps events whose "mac" entry equals the given string exactly, so callers pass the bare
     * upper-case form the handler stores.
     */
    private static List<Map<String, Object>> forMac(List<Map<String, Object>> pulled, String mac) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> event : pulled) {
            if (mac.equals(event.get("mac"))) {
                out.add(event);
            }
        }
        return out;
    }

    /**
     * Reads the raw stored text. A missing key gives "", so a contains check on it is false.
     */
    private static String stored(String key) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("native_sync_cache", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * Only the first argument varies. It comes back as "battery" in the pulled JSON.
     */
    private static NativeDeviceInfo info(int battery) {
        return new NativeDeviceInfo(battery, 180, "1.2.3", 1700000000L, 60, 0, 0, 300, "", 2, 0, 2400);
    }

    @Test
    public void deviceInfoStaysQueuedUntilAckedInAnyMacForm() {
        String mac = "C0FFEE000001";
        handler.cachePendingDeviceInfo(mac, info(80));
        handler.cachePendingDeviceInfo(mac, info(79));  // the newer one replaces it

        // Pulling removes nothing: the entry is still in storage right after.
        List<Map<String, Object>> pulled = forMac(handler.pullPendingDeviceInfo(), mac);
        assertEquals(1, pulled.size());
        assertEquals("DeviceInfo", pulled.get(0).get("type"));
        assertTrue((String) pulled.get(0).get("data"), ((String) pulled.get(0).get("data")).contains("\"battery\":79"));
        assertTrue(stored("pending_device_info").contains(mac));

        // An ack in lower-case colon form clears the entry queued under the bare form and returns
        // true. A repeat ack finds nothing and returns false.
        assertTrue(handler.ackPendingDeviceInfo("c0:ff:ee:00:00:01"));
        assertFalse(handler.ackPendingDeviceInfo(mac));
        assertTrue(forMac(handler.pullPendingDeviceInfo(), mac).isEmpty());
        assertFalse(stored("pending_device_info").contains(mac));

        // A mock device's info is queued as the real path queues it: under the formatted key.
        NativeSyncHandlerDeliverMockDeviceInfoKt.deliverMockDeviceInfo("C0:FF:EE:00:00:01", info(78));
        // The colon-form MAC given to the mock path ends up under the bare form, where forMac
        // finds it.
        assertEquals(1, forMac(handler.pullPendingDeviceInfo(), mac).size());
    }

    @Test
    public void syncEventsKeepRealReadingsUntilAckedById() {
        String mac = "C0FFEE000002";
        // An event id here is mac|type|utc|srcValue, and the two ids differ in utc and srcValue.
        String first = mac + "|BloodSugar|1700000000|1085276160";
        String second = mac + "|BloodSugar|1700000180|1085276161";
        // Arguments: colon MAC, bare MAC, data type, JSON body, event id, then null.
        handler.emitPendingSyncEvent("C0:FF:EE:00:00:02", mac, NativeDataType.BloodSugar,
                "{\"utc\":1700000000,\"srcValue\":1085276160}", first, null);
        // An empty reading is never queued.
        handler.emitPendingSyncEvent("C0:FF:EE:00:00:02", mac, NativeDataType.BloodSugar,
                "{\"utc\":0,\"srcValue\":0}", mac + "|BloodSugar|0|0", null);
        handler.emitPendingSyncEvent("C0:FF:EE:00:00:02", mac, NativeDataType.BloodSugar,
                "{\"utc\":1700000180,\"srcValue\":1085276161}", second, null);

        // Only two events remain, because the zero reading was not queued.
        List<Map<String, Object>> pulled = forMac(handler.pullPendingSyncEvents(), mac);
        assertEquals(2, pulled.size());
        assertTrue(stored("pending_sync_events").contains(first));

        // Only ids still queued count; blank ids are skipped.
        assertEquals(1, handler.ackPendingSyncEvents(Arrays.asList(first, mac + "|missing", "")));
        // The single-id form returns true only when it removed a queued event.
        assertTrue(handler.ackPendingSyncEvent(second));
        assertFalse(handler.ackPendingSyncEvent(second));
        assertTrue(forMac(handler.pullPendingSyncEvents(), mac).isEmpty());
        // Acked events leave storage, not just the pulled list.
        assertFalse(stored("pending_sync_events").contains(first));
    }
}
