/*
 * Feeds empty batches to history and sampling state to trace the rounds of missing-index requests.
 * It also takes a background pipeline through an empty D2 answer to its completion reason. Index
 * requests are caught by the lambdas passed in, and completions by the callbacks field.
 */
package com.lornevik.cgm.plugin.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornevik.cgm.plugin.model.NativeDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A session's history and sampling state and the background pipeline, driven as the device reports. */
@RunWith(RobolectricTestRunner.class)
public class SyncStateTest {

    private final List<String> completed = new ArrayList<>();
    /**
     * Only onSessionComplete records anything, and the test compares reason strings directly.
     */
    private final SyncSessionCallbacks callbacks = new SyncSessionCallbacks() {
        @Override public void onSessionProgress(SyncSession s, int received, int expected, double percent) { }
        @Override public void onSessionComplete(SyncSession s, String reason) { completed.add(reason); }
        @Override public void onSessionAborted(SyncSession s, String reason) { }
        @Override public void log(String msg) { }
    };

    @Test
    public void retransmissionEndRetriesThenSkipsIndicesThatNeverCame() {
        // Defaults: 15 history rows and 12 sampling rows a packet, two attempts an index.
        List<List<Integer>> dc = new ArrayList<>();
        HistorySyncState history = new HistorySyncState("AABBCC000006", new SyncConfig(), i -> { dc.add(i); return Unit.INSTANCE; });
        // 45 rows at 15 a packet make 3 packets, indices 1 to 3.
        history.onSessionStart(45);
        history.flushEnqueueMissingIndices();
        // An empty batch still counts its packet index as received.
        history.ingestHistoryBatch(Collections.emptyList(), 1);
        history.ingestHistoryBatch(Collections.emptyList(), 2);
        history.onIndexRetransmissionEnd();
        history.onIndexRetransmissionEnd();
        // Only two requests are made: all three indices, then the one still missing. No third
        // request follows, and the range counts as satisfied.
        assertEquals(List.of(List.of(1, 2, 3), List.of(3)), dc);
        assertTrue(history.isPacketRangeSatisfied(45));

        List<List<Integer>> dd = new ArrayList<>();
        SamplingSyncState sampling = new SamplingSyncState("AABBCC000007", new SyncConfig(), i -> { dd.add(i); return Unit.INSTANCE; });
        // 36 samples at 12 a packet make indices 1 to 3.
        sampling.onSessionStart(36);
        sampling.flushEnqueueMissingIndices();
        sampling.ingestSamplingBatch(Collections.emptyList(), 1);
        // Indices 1 and 3 arrive, so only 2 is asked for again.
        sampling.ingestSamplingBatch(Collections.emptyList(), 3);
        sampling.onIndexRetransmissionEnd();
        sampling.onIndexRetransmissionEnd();
        assertEquals(List.of(List.of(1, 2, 3), List.of(2)), dd);
        assertTrue(sampling.isPacketRangeSatisfied(36));
    }

    @Test
    public void emptyHistoryWithSamplingBelowThresholdEndsTheBackgroundSession() {
        // The session gets both address forms: bare and with colons.
        SyncSession session = new SyncSession("AABBCC000004", "AA:BB:CC:00:00:04", new SyncConfig(), callbacks);
        BackgroundPipeline pipeline = new BackgroundPipeline(session, callbacks);
        // 30 history rows and 50 raw samples, below the default D3 threshold of 240: D2 goes out.
        pipeline.evaluateOnC5(new NativeDeviceInfo(80, 180, "1.2.3", 1700000000L, 60, 0, 0, 30, "", 2, 0, 50));
        // Records that the D2 answer carried a history size of zero.
        session.setLastD2ResponseHistorySize(0);  // D2 answers with no history
        // With no history, the end of the stream completes the session once, with reason
        // d2EmptyHistory.
        pipeline.onHistoryStreamEnd();
        assertEquals(List.of("d2EmptyHistory"), completed);
    }
}
