/*
 * Lets a sync session report progress, completion, abort with a reason, and log lines to its
 * owner.
 */
package com.lornevik.cgm.plugin.sync

/** 同步会话上报的回调。 */
interface SyncSessionCallbacks {
    fun onSessionProgress(session: SyncSession, received: Int, expected: Int, percent: Double)

    fun onSessionComplete(session: SyncSession, reason: String)

    fun onSessionAborted(session: SyncSession, reason: String)

    fun log(msg: String)
}
