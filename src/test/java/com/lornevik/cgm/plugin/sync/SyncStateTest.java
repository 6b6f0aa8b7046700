package com.lornevik.cgm.plugin.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A session's history and sampling state, driven as the device reports. */
@RunWith(RobolectricTestRunner.class)
public class SyncStateTest {

    @Test
    public void retransmissionEndRetriesThenSkipsIndicesThatNeverCame() {
        // Defaults: 15 history rows and 12 sampling rows a packet, two attempts an index.
        List<List<Integer>> dc = new ArrayList<>();
        HistorySyncState history = new HistorySyncState("AABBCC000006", new SyncConfig(), i -> { dc.add(i); return Unit.INSTANCE; });
        history.onSessionStart(45);
        history.flushEnqueueMissingIndices();
        history.ingestHistoryBatch(Collections.emptyList(), 1);
        history.ingestHistoryBatch(Collections.emptyList(), 2);
        history.onIndexRetransmissionEnd();
        history.onIndexRetransmissionEnd();
        assertEquals(List.of(List.of(1, 2, 3), List.of(3)), dc);
        assertTrue(history.isPacketRangeSatisfied(45));

        List<List<Integer>> dd = new ArrayList<>();
        SamplingSyncState sampling = new SamplingSyncState("AABBCC000007", new SyncConfig(), i -> { dd.add(i); return Unit.INSTANCE; });
        sampling.onSessionStart(36);
        sampling.flushEnqueueMissingIndices();
        sampling.ingestSamplingBatch(Collections.emptyList(), 1);
        sampling.ingestSamplingBatch(Collections.emptyList(), 3);
        sampling.onIndexRetransmissionEnd();
        sampling.onIndexRetransmissionEnd();
        assertEquals(List.of(List.of(1, 2, 3), List.of(2)), dd);
        assertTrue(sampling.isPacketRangeSatisfied(36));
    }
}
