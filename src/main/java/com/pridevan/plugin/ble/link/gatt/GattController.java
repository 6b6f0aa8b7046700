/*
 * Runs one device's GATT operations one at a time. add queues events; start marks the head as
 * current and arms a single timeout runnable; remove or clear disarms it. The head is only peeked,
 * never polled, so the running event stays queued until removed, and start returns null until
 * then. The mutating methods lock the controller, while currentEvent is volatile for readers that
 * do not take the lock.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.os.Handler;

import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Gatt事件队列：每次只执行队首的事件，并为其计时
 */
public class GattController extends BaseDevicePlugin {

    /**
     * 每个Gatt操作等待回调的最长时间 [15s]
     */
    private static final long EVENT_TIMEOUT = 15 * 1000;

    /**
     * 待执行的事件，执行中的事件留在队首直到被移除
     */
    final Queue<GattEvent> eventQueue = new ConcurrentLinkedQueue<>();

    /**
     * 事件结果与超时的监听器
     */
    final GattListener gattListener;

    final String macAddress;

    /**
     * 正在执行的事件
     */
    volatile GattEvent currentEvent;

    private final Handler handler;

    /**
     * One runnable instance is reused for every event, so removeCallbacks always cancels whichever
     * timeout is pending.
     */
    private final Runnable timeoutRunnable = new GattEventTimeoutRunnable(this);

    GattController(String macAddress, Handler handler, GattListener gattListener) {
        this.macAddress = macAddress;
        this.handler = handler;
        this.gattListener = gattListener;
    }

    synchronized void add(GattEvent event) {
        eventQueue.add(event);
    }

    /**
     * 开始执行队首事件并计时；已有事件在执行或队列为空时返回null
     */
    synchronized GattEvent start() {
        if (currentEvent != null || eventQueue.isEmpty()) {
            return null;
        }
        currentEvent = eventQueue.peek();
        handler.postDelayed(timeoutRunnable, EVENT_TIMEOUT);
        return currentEvent;
    }

    /**
     * 移除事件；移除的是执行中的事件时，停止计时
     */
    public synchronized void remove(GattEvent event) {
        eventQueue.remove(event);
        if (event != null && event == currentEvent) {
            currentEvent = null;
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    synchronized void clear() {
        eventQueue.clear();
        currentEvent = null;
        handler.removeCallbacks(timeoutRunnable);
    }
}
