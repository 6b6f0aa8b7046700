/*
 * Runs each device's commands one at a time. enqueue appends an op to that device's deque and, if
 * no drain is running, starts one on the main thread. processNext pops an op, marks it in flight,
 * arms a main-handler timeout for every command except D5, runs its suspend block and hands the
 * result to releaseAndContinue, which finishes the op and launches the next processNext. cancelAll
 * and recoverD5Stall finish ops silently and reset the lane. QueuedOp's one-shot finish lets a
 * timeout, a completion and a cancellation race while only the first one takes effect.
 */
package com.lornevik.cgm.plugin.sync

import android.os.Handler
import android.os.Looper
import com.lornevik.cgm.app.AppHolder
import com.lornevik.cgm.plugin.NativeSyncHandler
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 每台设备独立命令队列，串行发送 D2/D3/D4/D5/DC/DD，下一条须等上一条完成
 * （completion 或 timeout）后才 dequeue 发送。
 *
 * - D3：使用更长的超时。
 * - D5（0xD5，213）：不设外层超时。
 * - **同一时刻每台设备最多一条 inflight**（含 D5）
 */
object CommandGate {

    /**
     * These are compared against cmd to pick the longer D3 timeout and to skip the timer for D5.
     */
    private const val CMD_D3 = 0xD3
    private const val CMD_D5 = 0xD5
    private const val PUSH_TIMEOUT_MS = 5_000L
    /** D3 使用更长的超时。 */
    private const val PUSH_TIMEOUT_D3_MS = 15_000L

    /**
     * ArrayDeque is not thread-safe, and getOrPut followed by addLast must happen as one step, so
     * every read or write of a deque holds synchronized(queues).
     */
    private val queues = ConcurrentHashMap<String, ArrayDeque<QueuedOp>>()
    /**
     * A key stays here while a drain chain runs for that device, and scheduleDrain treats a false
     * add as proof that a lane already exists.
     */
    private val draining = ConcurrentHashMap.newKeySet<String>()
    /** disconnect 后跳过迟到的 dequeue，直至本设备重新 enqueue。 */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds the pending timeout for each device so that completion, cancel and stall recovery can
     * remove it from mainHandler.
     */
    private val timeoutRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * Holds the single op currently running per device, and releaseAndContinue compares it by
     * identity.
     */
    private val inflightByMac = ConcurrentHashMap<String, QueuedOp>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * For example, "aa:bb:cc:01:02:03" becomes "AABBCC010203".
     */
    fun formatMacKey(mac: String): String =
        mac.replace(":", "").uppercase()

    /**
     * 入队并尝试发送。onResult 在完成或 timeout 时调用（一次）。
     */
    fun enqueue(
        macKey: String,
        cmd: Int,
        block: suspend () -> Boolean,
        onResult: (Boolean) -> Unit = {},
    ) {
        // Removing the key first lets a device that was reset by cancelAll drain again.
        cancelled.remove(macKey)
        // Only 0xD3 gets 15000 ms, and every other cmd gets 5000 ms, although processNext never
        // arms a timer for D5.
        val timeoutMs = if (cmd == CMD_D3) PUSH_TIMEOUT_D3_MS else PUSH_TIMEOUT_MS
        val op = QueuedOp(cmd = cmd, label = cmdLabel(cmd), timeoutMs = timeoutMs, block = block, onResult = onResult)
        // The size is read under the same lock, so it counts the op just added.
        val depth = synchronized(queues) {
            queues.getOrPut(macKey) { ArrayDeque() }.addLast(op)
            queues[macKey]?.size ?: 1
        }
        log("#Native.Cmd.Enqueue >> mac=$macKey,cmd=${op.label},depth=$depth")
        // If a drain is already running this call returns at once, and the running chain picks the
        // op up.
        scheduleDrain(macKey)
    }

    /** 清空队列并取消 inflight 超时（不调 onResult）。 */
    fun cancelAll(macKey: String) {
        cancelled.add(macKey)
        val timeoutCb = timeoutRunnables.remove(macKey)
        if (timeoutCb != null) mainHandler.removeCallbacks(timeoutCb)
        // The in-flight op is finished silently too, so its late completion neither calls
        // onResult nor advances a lane that a new enqueue may have started.
        inflightByMac.remove(macKey)?.finish(false, invokeCallback = false)
        // Queued ops are finished with invokeCallback = false, so their onResult is never called.
        val queued = synchronized(queues) {
            queues.remove(macKey)?.toList() ?: emptyList()
        }
        // Releasing the drain flag lets a later enqueue start a fresh lane through scheduleDrain.
        draining.remove(macKey)
        for (op in queued) {
            if (op.finish(false, invokeCallback = false)) {
                log("#Native.Cmd.Cancel >> mac=$macKey,cmd=${op.label},reason=disconnect")
            }
        }
        log("#Native.Cmd.Lane.Reset >> mac=$macKey,reason=disconnect")
    }

    /**
     * D5 pending 卡死：中止 inflight D5、purge queued 并 processNext，之后调用 completion。
     */
    fun recoverD5Stall(macKey: String, completion: () -> Unit) {
        // Running on Main orders these checks with processNext continuations and the timeout
        // runnables, which are launched on or posted to the main thread.
        AppHolder.appScope.launch(Dispatchers.Main) {
            var abortedInflight = false
            val inflight = inflightByMac[macKey]
            // An in-flight op that is not D5 is left running.
            if (inflight != null && inflight.cmd == CMD_D5) {
                val timeoutCb = timeoutRunnables.remove(macKey)
                if (timeoutCb != null) mainHandler.removeCallbacks(timeoutCb)
                if (inflight.finish(false, invokeCallback = false)) {
                    log("#Native.D5.Stall.AbortInflight >> mac=$macKey")
                    abortedInflight = true
                }
                inflightByMac.remove(macKey)
            }
            // Every queued op for the device is dropped, whatever its command.
            val purged = purgeAllQueued(macKey)
            log("#Native.D5.Stall.Recover >> mac=$macKey,abortedInflight=$abortedInflight," +
                "purgedQueued=$purged")
            // draining is still held for this device, so this resumes the same lane rather than
            // starting a second one. A non-D5 op still in flight resumes the lane itself when it
            // finishes.
            if (!inflightByMac.containsKey(macKey)) {
                AppHolder.appScope.launch(Dispatchers.Main) { processNext(macKey) }
            }
            completion()
        }
    }

    /**
     * The count includes ops that had already been finished before the purge.
     */
    private fun purgeAllQueued(macKey: String): Int {
        val queued = synchronized(queues) {
            queues.remove(macKey)?.toList() ?: emptyList()
        }
        for (op in queued) {
            if (op.finish(false, invokeCallback = false)) {
                log("#Native.D5.Stall.DropQueued >> mac=$macKey,cmd=${op.label}")
            }
        }
        return queued.size
    }

    /** 同一设备同时只启动一个 drain。 */
    private fun scheduleDrain(macKey: String) {
        if (!draining.add(macKey)) return
        AppHolder.appScope.launch(Dispatchers.Main) {
            processNext(macKey)
        }
    }

    private suspend fun processNext(macKey: String) {
        // After cancelAll this ends the chain even if ops remain, until the next enqueue clears
        // the flag.
        if (cancelled.contains(macKey)) {
            finishDrain(macKey)
            return
        }
        // A missing or empty deque yields null, which ends the drain.
        val op = synchronized(queues) {
            val dq = queues[macKey] ?: return@synchronized null
            if (dq.isEmpty()) return@synchronized null
            dq.removeFirst()
        } ?: run {
            finishDrain(macKey)
            return
        }

        val remaining = synchronized(queues) { queues[macKey]?.size ?: 0 }
        log("#Native.Cmd.Dequeue >> mac=$macKey,cmd=${op.label},depth=$remaining")

        // The entry is set before the block runs, so cancelAll and recoverD5Stall can find the op.
        inflightByMac[macKey] = op
        if (op.cmd == CMD_D5) SyncSessionManager.onD5Dequeued(macKey)

        // D5 不加外层 timeout；其余命令由 timeout 与 completion 竞争
        if (op.cmd != CMD_D5) {
            // This races with the block's completion on the main looper, and only the first call
            // to finish logs and advances the lane.
            val timeoutRunnable = Runnable {
                releaseAndContinue(macKey, op, ok = false, timedOut = true)
            }
            timeoutRunnables[macKey] = timeoutRunnable
            mainHandler.postDelayed(timeoutRunnable, op.timeoutMs)
        }

        // A thrown exception counts as a failed command.
        val ok = try {
            op.block()
        } catch (e: Exception) {
            false
        }
        releaseAndContinue(macKey, op, ok, timedOut = false)
    }

    /**
     * For example, op A times out at 5000 ms: its entry and timer are cleared, A is finished and B
     * starts. When A's block returns later, the identity check fails, so B is untouched, and
     * finish returns false, so no second processNext is launched.
     */
    private fun releaseAndContinue(macKey: String, op: QueuedOp, ok: Boolean, timedOut: Boolean) {
        // The identity check stops a late finish of an earlier op from clearing the entry and the
        // timeout of the op now in flight.
        if (inflightByMac[macKey] === op) {
            timeoutRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
            inflightByMac.remove(macKey)
        }
        // 仅首次 finish 记 Complete/Timeout（已被 cancel/stall 接管时 no-op）
        if (op.finish(ok)) {
            if (timedOut) {
                log("#Native.Cmd.Timeout >> mac=$macKey,cmd=${op.label},timeoutMs=${op.timeoutMs}")
            } else {
                log("#Native.Cmd.Complete >> mac=$macKey,cmd=${op.label},ok=$ok")
            }
            // The lane advances only when this call did the finish, and a silent cancel or stall
            // takeover leaves advancing to those paths.
            AppHolder.appScope.launch(Dispatchers.Main) { processNext(macKey) }
        }
    }

    /**
     * Between the failed pop and this removal, an enqueue may have seen draining still held and
     * returned, so the recheck under the lock restarts the lane for that op.
     */
    private fun finishDrain(macKey: String) {
        draining.remove(macKey)
        synchronized(queues) {
            val dq = queues[macKey]
            if (dq != null && dq.isNotEmpty() && !cancelled.contains(macKey)) {
                scheduleDrain(macKey)
            }
        }
    }

    /**
     * Unknown codes are shown as two-digit hex, so 0xA1 prints "0xA1".
     */
    private fun cmdLabel(cmd: Int): String = when (cmd) {
        0xD2 -> "D2"
        0xD3 -> "D3"
        0xD4 -> "D4"
        0xD5 -> "D5"
        0xDC -> "DC"
        0xDD -> "DD"
        else -> "0x%02X".format(cmd)
    }

    private fun log(msg: String) {
        NativeSyncHandler.logFile(msg)
    }

    /**
     * 一条待发指令；[finish] 幂等，防 timeout 与迟到的 completion 双触发。
     */
    internal class QueuedOp(
        val cmd: Int,
        val label: String,
        val timeoutMs: Long,
        val block: suspend () -> Boolean,
        val onResult: (Boolean) -> Unit,
    ) {
        /**
         * This is set by the first call to finish.
         */
        private val completed = AtomicBoolean(false)

        /**
         * The compareAndSet makes exactly one caller get true, and cancellation paths pass
         * invokeCallback = false so that onResult stays silent.
         */
        fun finish(ok: Boolean, invokeCallback: Boolean = true): Boolean {
            if (!completed.compareAndSet(false, true)) return false
            if (invokeCallback) onResult(ok)
            return true
        }
    }
}
