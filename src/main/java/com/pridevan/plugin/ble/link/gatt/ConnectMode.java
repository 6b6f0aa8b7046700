/*
 * Purpose of a connection: sync, pair, pair then sync, or upgrade.
 */
package com.pridevan.plugin.ble.link.gatt;

public enum ConnectMode {
    /**
     * 同步数据
     */
    Sync,

    /**
     * 配对
     */
    Pair,

    /**
     * 配对后同步
     */
    PairToSync,

    /**
     * 升级
     */
    Upgrade
}
