/*
 * Holds the fixed connection timings and counts scheduled retries. Each call to nextDelay makes
 * the reconnect delay grow by a fixed step, up to a cap.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * 每次连接过程的重试策略
 */
public class RetryPolicy {

    /**
     * 连接超时、发现服务前的延时、发现服务超时
     */
    private static final long CONNECT_TIMEOUT = 60 * 1000;
    private static final long SERVICE_DELAY = 1000;
    private static final long SERVICE_DISCOVERY_TIMEOUT = 2 * 60 * 1000;

    /**
     * 重连的延时每次增加2s，最多10s
     */
    private static final long RETRY_DELAY = 2000;
    private static final int MAX_RETRY_STEP = 5;

    /**
     * 已安排的重试次数
     */
    private int retryCount;

    /**
     * 是否已进入重试
     */
    public boolean isRetrying() {
        return retryCount > 0;
    }

    /**
     * 下一次重连的延时
     */
    public long nextDelay() {
        // The count is raised before the delay is worked out, so the first retry already waits one
        // step. isRetrying is true from then on, and nothing in this class lowers the count again.
        retryCount++;
        // Calls 1, 2 and 5 give 2000, 4000 and 10000 ms. From the sixth call on, the step stays at
        // 5, so the delay stays at 10000 ms.
        return Math.min(retryCount, MAX_RETRY_STEP) * RETRY_DELAY;
    }

    public long getConnectTimeout() {
        return CONNECT_TIMEOUT;
    }

    public long getServiceDelay() {
        return SERVICE_DELAY;
    }

    public long getServiceDiscoveryTimeout() {
        return SERVICE_DISCOVERY_TIMEOUT;
    }
}
