/*
 * Implemented by FilteredSearchListener, which wraps another instance of it to filter results.
 */
package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

/**
 * Receives each device found by a search.
 */
public interface OnSearchingListener {
    void onSearchResults(BTDeviceInfo deviceInfo);
}
