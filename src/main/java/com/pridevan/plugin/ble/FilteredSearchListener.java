/*
 * Wraps a caller's OnSearchingListener so that only results passing the plugin's type check reach
 * it.
 */
package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTScanFilter;

/**
 * 按筛选器的设备类型过滤搜索结果
 */
class FilteredSearchListener implements OnSearchingListener {
    /**
     * Plugin, filter and wrapped listener are fixed at construction. Each result is checked afresh
     * through plugin.checkScanFilter against the filter's current type list.
     */
    final AHDevicePlugin plugin;
    final BTScanFilter filter;
    final OnSearchingListener listener;

    FilteredSearchListener(AHDevicePlugin plugin, BTScanFilter filter, OnSearchingListener listener) {
        this.plugin = plugin;
        this.filter = filter;
        this.listener = listener;
    }

    @Override
    public void onSearchResults(BTDeviceInfo deviceInfo) {
        // Only results whose device type is in the filter reach the caller's listener.
        if (plugin.checkScanFilter(filter.getTypes(), deviceInfo.getDeviceType())) {
            listener.onSearchResults(deviceInfo);
        }
    }
}
