/*
 * Plans the ordered ProtoMessage steps for one connection round and keeps a two-flag pipeline
 * state that only pairing modes use. A caller builds the queue with buildInitialQueue and clears
 * the flags with reset at the start of a round. For pairing rounds it then calls startPipeline and
 * reports the MTU notify with markMtuNotified. After each finished step it asks nextAction and
 * canSkipStep how to go on. The flags are plain instance fields with no synchronisation.
 */
package com.pridevan.plugin.ble.device.proto.aoj;

import com.pridevan.plugin.ble.device.proto.ProtoAction;
import com.pridevan.plugin.ble.device.proto.ProtoMessage;
import com.pridevan.plugin.ble.link.gatt.ConnectMode;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Builds CGM protocol step queues by {@link ConnectMode}: a short queue for
 * pairing modes and a full queue for sync. For pairing modes a pipeline can be
 * started, in which an MTU notify lets the queue advance to PUSH_KEY.
 */
public final class ProtoQueuePlanner {

    /** Whether the pipeline has been started. */
    private boolean pipelineStarted;
    /** Whether a pipelined MTU notify has already arrived. */
    private boolean mtuNotified;


    /** Builds the full step queue for the given mode (syncFull or pairShort). */
    public Queue buildInitialQueue(ConnectMode mode) {
        // Every mode other than Pair and PairToSync, null included, gets the sync queue.
        return isPairing(mode) ? buildPairQueue() : buildSyncQueue();
    }

    /** Builds the full sync queue: MTU, read device info, enable, push key, UTC time, wait for disconnect. */
    public Queue buildSyncQueue() {
        // Each call builds a new list, so a caller can consume it without touching other queues.
        Queue queue = new LinkedList();
        queue.add(new ProtoMessage(ProtoAction.RESET_MTU));
        queue.add(new ProtoMessage(ProtoAction.READ_DEVICE_INFO)); // Read device information
        queue.add(new ProtoMessage(ProtoAction.ENABLE_CHARACTERISTIC));
        queue.add(new ProtoMessage(ProtoAction.PUSH_KEY)); // Push secret key
        queue.add(new ProtoMessage(ProtoAction.WRITE_UTC_TIME)); // Sync UTC time
        queue.add(new ProtoMessage(ProtoAction.WAITING_FOR_DISCONNECT)); // Wait for disconnect
        return queue;
    }

    /** True for the Pair and PairToSync modes. */
    public boolean isPairing(ConnectMode mode) {
        return mode == ConnectMode.Pair || mode == ConnectMode.PairToSync;
    }

    /** Resets all per-round state (pipeline/mtu flags). */
    public void reset() {
        // Needed between rounds, because startPipeline sets pipelineStarted and nothing else in
        // this class clears it.
        this.pipelineStarted = false;
        this.mtuNotified = false;
    }

    /** Marks the pipelined MTU notify as having arrived. */
    public void markMtuNotified() {
        // A notify reported before startPipeline is dropped, so startPipeline must come before
        // markMtuNotified.
        if (this.pipelineStarted) {
            this.mtuNotified = true;
        }
    }

    /** Builds the short pairing queue: MTU, enable, push key, wait for disconnect. */
    public Queue buildPairQueue() {
        Queue queue = new LinkedList();
        queue.add(new ProtoMessage(ProtoAction.RESET_MTU));
        queue.add(new ProtoMessage(ProtoAction.ENABLE_CHARACTERISTIC));
        queue.add(new ProtoMessage(ProtoAction.PUSH_KEY));
        queue.add(new ProtoMessage(ProtoAction.WAITING_FOR_DISCONNECT));
        return queue;
    }

    /**
     * True for {@link ProtoAction#ENABLE_CHARACTERISTIC}, and for
     * {@link ProtoAction#RESET_MTU} while the pipeline is started in a pairing mode.
     */
    public boolean canSkipStep(ConnectMode mode, ProtoAction action) {
        // ENABLE is always skippable.
        if (action == ProtoAction.ENABLE_CHARACTERISTIC ) {
            // ENABLE_CHARACTERISTIC is skippable in every mode, sync included.
            return true;
        }
        return this.pipelineStarted && isPairing(mode)
            && action == ProtoAction.RESET_MTU;
    }

    /**
     * Starts the pipeline for pairing modes and removes a queued ENABLE head.
     * Returns false without changes for other modes.
     */
    public boolean startPipeline(ConnectMode mode, Queue queue) {
        if (!isPairing(mode)) {
            return false;
        }
        // mtuNotified is cleared as well, so a notify from an earlier pipeline cannot carry over.
        this.pipelineStarted = true;
        this.mtuNotified = false;
        // Only the head is checked: a fresh pair queue starts with RESET_MTU, so ENABLE is removed
        // only after RESET_MTU has already been taken off the queue.
        dropLeadingEnable(queue);
        return true;
    }

    /** One-line plan summary for logging. */
    public String describePlan(ConnectMode mode) {
        if (isPairing(mode)) {
            // The text is fixed by mode alone and does not reflect the current flags or queue.
            return "pairShort=MTU,ENABLE,PUSH_KEY,WAIT; pipelineMtuNotify=on";
        }
        return "syncFull=MTU,READ,ENABLE,PUSH_KEY,UTC,WAIT; pipelineMtuNotify=off";
    }

    /** Decides what to do next for a completed command, given pipeline state. */
    public PipelineAction nextAction(ConnectMode mode, ProtoAction action) {
        if (!this.pipelineStarted || !isPairing(mode)) {
            return PipelineAction.NEXT_IN_QUEUE;
        }
        // Inside a pipeline only the completion of RESET_MTU depends on the notify; every other
        // step moves on as usual.
        if (action != ProtoAction.RESET_MTU) {
            return PipelineAction.NEXT_IN_QUEUE;
        }
        // Example: a pairing round with the pipeline started finishes RESET_MTU; if the notify
        // already came, the queue jumps to PUSH_KEY, otherwise the caller waits for it.
        return this.mtuNotified
            ? PipelineAction.ADVANCE_TO_PUSH_KEY
            : PipelineAction.WAIT_FOR_PIPELINED_NOTIFY;
    }

    /** Drops the leading ENABLE step from the queue. */
    private static void dropLeadingEnable(Queue queue) {
        // A null or empty queue is left unchanged.
        if (queue == null || queue.isEmpty()) {
            return;
        }
        ProtoMessage head = (ProtoMessage) queue.peek();
        if (head != null && head.getAction() == ProtoAction.ENABLE_CHARACTERISTIC) {
            queue.remove();
        }
    }
}
