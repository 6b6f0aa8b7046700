/*
 * Holds one optional flush callback; register replaces any earlier one, and requestFlush does
 * nothing while none is registered.
 */
package com.lornevik.cgm.plugin

/**
 * 保存外部注册的刷新回调，供原生侧通过 [requestFlush] 触发。
 */
object PendingFlushBridge {
    @Volatile
    private var flushInvoker: (() -> Unit)? = null

    fun register(invoker: () -> Unit) {
        flushInvoker = invoker
    }

    fun unregister() {
        flushInvoker = null
    }

    fun requestFlush() {
        flushInvoker?.invoke()
    }
}
