/*
 * Two-value manager status enum, Free or Syncing, with no codes or behavior of its own.
 */
package com.pridevan.plugin.ble.data;

public enum BTManagerStatus {
    Free,
    Syncing
}
