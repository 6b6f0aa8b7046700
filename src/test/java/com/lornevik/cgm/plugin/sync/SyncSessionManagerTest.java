/*
 * Checks how the manager turns a Dart-style config map into SyncConfig. Typed values are applied,
 * any numeric type reaches integer fields, a non-Boolean flag keeps its default, and a null map
 * resets everything.
 */
package com.lornevik.cgm.plugin.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncSessionManagerTest {

    @Test
    public void syncConfigMapIsApplied() {
        SyncSessionManager manager = SyncSessionManager.INSTANCE;
        Map<String, Object> map = new HashMap<>();
        map.put("nativeForegroundSyncEnabled", true);
        map.put("nativeBackgroundSyncEnabled", "true");  // not a Boolean: the default stays
        map.put("bleHandshakeStallMs", 20000);           // a Dart int reaches a Long field
        map.put("historyRowsPerPacket", 12L);
        // A double of 100.0 sets the D3 threshold to exactly 100, as the two shouldIssueSamplingD3
        // checks show.
        map.put("samplingD3TriggerRawSize", 100.0);
        manager.setSyncConfig(map);

        SyncConfig config = manager.getConfig();
        assertTrue(config.getNativeForegroundSyncEnabled());
        assertFalse(config.getNativeBackgroundSyncEnabled());
        assertEquals(20000L, config.getBleHandshakeStallMs());
        assertEquals(12, config.getHistoryRowsPerPacket());
        // A key missing from the map keeps its default, here 10000 ms.
        assertEquals(10_000L, config.getHistoryIndexResponseTimeoutMs());
        assertTrue(config.shouldIssueSamplingD3(100, false));
        assertFalse(config.shouldIssueSamplingD3(99, false));

        // No map at all restores every default.
        manager.setSyncConfig(null);
        // This relies on SyncConfig equality, so every field must match a fresh instance.
        assertEquals(new SyncConfig(), manager.getConfig());
    }
}
