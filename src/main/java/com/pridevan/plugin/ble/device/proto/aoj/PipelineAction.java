package com.pridevan.plugin.ble.device.proto.aoj;

/**
 * Next step for a completed action while the pairing pipeline may be active.
 */
public enum PipelineAction {
    /** Pipeline not active or non-MTU step; pop next queue item. */
    NEXT_IN_QUEUE,
    /** MTU notify has not arrived yet; keep waiting for it. */
    WAIT_FOR_PIPELINED_NOTIFY,
    /** MTU notify already arrived; continue the queue from PUSH_KEY. */
    ADVANCE_TO_PUSH_KEY
}
