package com.lornevik.cgm.plugin

// Orders pending entries by "eventTs"; entries without a Long timestamp count as 0.
class NativeSyncHandlerPullPendingDeviceInfoComparator : Comparator<Map<String, Any?>> {
    /**
     * An Int or Double eventTs is not a Long, so it sorts as 0.
     */
    override fun compare(o1: Map<String, Any?>, o2: Map<String, Any?>): Int = compareValues((o1["eventTs"] as? Long) ?: 0L, (o2["eventTs"] as? Long) ?: 0L)

}
