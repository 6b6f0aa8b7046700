package com.lornevik.cgm.plugin

// Orders pending entries by "eventTs"; entries without a Long timestamp count as 0.
class NativeSyncHandlerPullPendingSyncEventsComparator : Comparator<Map<String, Any?>> {
    /**
     * Sorts ascending, so smaller eventTs values, including missing ones counted as 0, come first.
     */
    override fun compare(o1: Map<String, Any?>, o2: Map<String, Any?>): Int = compareValues((o1["eventTs"] as? Long) ?: 0L, (o2["eventTs"] as? Long) ?: 0L)

}
