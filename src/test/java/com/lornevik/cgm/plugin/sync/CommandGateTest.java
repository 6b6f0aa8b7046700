/*
 * Runs commands whose blocks suspend until the test resumes them, and advances the main looper to
 * fire timeouts. Both tests check that a command that has already ended, by timeout or cancel,
 * cannot disturb the command after it.
 */
package com.lornevik.cgm.plugin.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The per-device command lane: one command in flight, each with its timeout. */
@RunWith(RobolectricTestRunner.class)
public class CommandGateTest {

    /**
     * The same command code is used for every enqueue here.
     */
    private static final int CMD_D2 = 0xD2;

    /** A command whose block waits until the test resumes it, as a push waits for the device. */
    private final List<Continuation<? super Boolean>> blocks = new ArrayList<>();
    /**
     * Each start keeps its continuation and reports suspension, so the command stays in flight
     * until the test calls resumeWith on it.
     */
    private final Function1<Continuation<? super Boolean>, Object> pending = cont -> {
        blocks.add(cont);
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    };

    /**
     * Advances Robolectric's main looper clock, running posted work due within ms. run(0) runs
     * only what is due now.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void lateCompletionAfterTimeoutLeavesTheNextCommandItsTimeout() {
        List<Boolean> second = new ArrayList<>();
        CommandGate.INSTANCE.enqueue("AABBCC000005", CMD_D2, pending, ok -> Unit.INSTANCE);
        CommandGate.INSTANCE.enqueue("AABBCC000005", CMD_D2, pending, ok -> { second.add(ok); return Unit.INSTANCE; });
        run(5_000);                      // the first times out, the second goes out
        // Both blocks have started, the second only once the first timed out.
        assertEquals(2, blocks.size());
        blocks.get(0).resumeWith(true);  // the first one's push returns late
        run(5_000);
        assertEquals(List.of(false), second);  // the second still times out
    }

    @Test
    public void commandInFlightAtDisconnectEndsSilently() {
        List<Boolean> first = new ArrayList<>();
        // A separate MAC keeps this device's queue apart from the other test's on the shared
        // INSTANCE.
        CommandGate.INSTANCE.enqueue("AABBCC000016", CMD_D2, pending, ok -> { first.add(ok); return Unit.INSTANCE; });
        run(0);
        // Ends the in-flight command without calling its callback, as the empty list below shows.
        CommandGate.INSTANCE.cancelAll("AABBCC000016");
        // Reconnected: a new command goes out and another waits behind it.
        CommandGate.INSTANCE.enqueue("AABBCC000016", CMD_D2, pending, ok -> Unit.INSTANCE);
        CommandGate.INSTANCE.enqueue("AABBCC000016", CMD_D2, pending, ok -> Unit.INSTANCE);
        run(0);
        // The old block plus the new first command. The second new command is still queued.
        assertEquals(2, blocks.size());
        blocks.get(0).resumeWith(true);  // the old push returns
        // Resuming the old continuation must neither finish the new command nor start the queued
        // one.
        run(1_000);
        assertTrue(first.isEmpty());
        assertEquals(2, blocks.size());  // the third still waits for the second
    }
}
