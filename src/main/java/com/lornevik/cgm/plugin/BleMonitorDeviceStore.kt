/*
 * Stores the BLE monitor's device list as a JSON array inside a private SharedPreferences file.
 * Every change goes through load, which reads and filters the whole array, followed by save or
 * clear, which writes it back in full. upsert and replaceAllFromCaches turn BTDeviceInfo objects
 * into Records, deriving a missing MAC or broadcast ID from the other one. toBTDevice performs the
 * reverse conversion. Records are matched by a normalized key taken from the MAC, or from the
 * broadcast ID when the MAC is empty.
 */
package com.lornevik.cgm.plugin

import android.content.Context
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.lornevik.cgm.app.AppHolder
import com.lornevik.cgm.utils.FileLogger
import com.lornevik.cgm.utils.LogPrivacy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the device list used by the BLE monitor.
 */
object BleMonitorDeviceStore {

    private const val PREF = "ble_monitor_devices_v1"
    private const val KEY_JSON = "devices_json"

    /**
     * A stored device; mac and broadcastId may each be empty, but load drops any entry where both
     * are empty.
     */
    data class Record(
        val mac: String,
        val broadcastId: String,
        val name: String,
        val secretKey: String
    )

    fun hasDevices(context: Context = AppHolder.context): Boolean =
        load(context).isNotEmpty()

    /**
     * Returns an empty list when nothing is stored or the JSON cannot be parsed, so callers never
     * see an exception from here.
     */
    fun load(context: Context = AppHolder.context): List<Record> {
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_JSON, null)
            ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Array items that are not JSON objects are skipped rather than failing the
                    // whole load.
                    val item = arr.optJSONObject(i) ?: continue
                    val mac = item.optString("mac").trim()
                    val broadcastId = item.optString("broadcastId").trim()
                    // An entry with neither a MAC nor a broadcast ID is dropped; unlike the other
                    // fields, secretKey is kept untrimmed.
                    if (mac.isEmpty() && broadcastId.isEmpty()) continue
                    add(
                        Record(
                            mac = mac,
                            broadcastId = broadcastId,
                            name = item.optString("name").trim(),
                            secretKey = item.optString("secretKey")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            FileLogger.writeAppLog("#BleMonitorStore.loadFailed >> ${e.message}")
            emptyList()
        }
    }

    fun save(records: List<Record>, context: Context = AppHolder.context) {
        val arr = JSONArray()
        records.forEach { record ->
            arr.put(
                JSONObject()
                    .put("mac", record.mac)
                    .put("broadcastId", record.broadcastId)
                    .put("name", record.name)
                    .put("secretKey", record.secretKey)
            )
        }
        // apply() writes to disk in the background, so a load immediately afterwards already sees
        // the new value.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, arr.toString())
            .apply()
        FileLogger.writeAppLog("#BleMonitorStore.save >> count=${records.size}")
    }

    fun clear(context: Context = AppHolder.context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_JSON)
            .apply()
        FileLogger.writeAppLog("#BleMonitorStore.clear")
    }

    /**
     * Adds a device or replaces the stored one with the same key. A MAC of "aa:bb:cc:dd:ee:ff"
     * with no broadcast ID yields the broadcast ID "AABBCCDDEEFF".
     */
    fun upsert(device: BTDeviceInfo, context: Context = AppHolder.context) {
        val mac = device.macAddress?.trim().orEmpty()
        val broadcastId = (device.broadcastID?.trim().orEmpty())
            .ifEmpty { mac.replace(":", "").uppercase() }
        if (mac.isEmpty() && broadcastId.isEmpty()) return

        val key = normalizeKey(mac.ifEmpty { broadcastId })
        // Any stored record with the same normalized key is removed, so the new record ends up
        // last in the list instead of keeping its old position.
        val updated = load(context)
            .filterNot { normalizeKey(it.mac.ifEmpty { it.broadcastId }) == key }
            .toMutableList()

        updated.add(
            Record(
                mac = mac.ifEmpty { formatMac(broadcastId) }.uppercase(),
                broadcastId = broadcastId.replace(":", "").uppercase(),
                name = device.deviceName?.trim().orEmpty().ifEmpty { "CGM" },
                secretKey = device.secretKey.orEmpty()
            )
        )
        save(updated, context)
    }

    /**
     * The argument may be a MAC or a broadcast ID in any case, with or without separators; it is
     * compared against each record's MAC, or its broadcast ID when the MAC is empty.
     */
    fun remove(macOrBroadcast: String, context: Context = AppHolder.context) {
        val key = normalizeKey(macOrBroadcast)
        if (key.isEmpty()) return
        val before = load(context)
        val after = before.filterNot {
            normalizeKey(it.mac.ifEmpty { it.broadcastId }) == key
        }
        if (after.size != before.size) {
            // Removing the last record deletes the preference key rather than storing "[]", and
            // nothing is written or logged when no record matched.
            if (after.isEmpty()) clear(context) else save(after, context)
            FileLogger.writeAppLog("#BleMonitorStore.remove >> mac=${LogPrivacy.maskMac(macOrBroadcast)}")
        }
    }

    /**
     * Overwrites the whole stored list. Devices lacking both identifiers are skipped, and if none
     * remain the list is cleared.
     */
    fun replaceAllFromCaches(devices: List<BTDeviceInfo>, context: Context = AppHolder.context) {
        val records = devices.mapNotNull { device ->
            val mac = device.macAddress?.trim().orEmpty()
            val broadcastId = (device.broadcastID?.trim().orEmpty())
                .ifEmpty { mac.replace(":", "").uppercase() }
            if (mac.isEmpty() && broadcastId.isEmpty()) return@mapNotNull null
            Record(
                mac = mac.ifEmpty { formatMac(broadcastId) }.uppercase(),
                broadcastId = broadcastId.replace(":", "").uppercase(),
                name = device.deviceName?.trim().orEmpty().ifEmpty { "CGM" },
                secretKey = device.secretKey.orEmpty()
            )
        }
        if (records.isEmpty()) {
            clear(context)
        } else {
            save(records, context)
        }
    }

    /**
     * Fills empty fields from the other identifier or with the default name "CGM".
     */
    fun toBTDevice(record: Record): BTDeviceInfo = BTDeviceInfo().apply {
        macAddress = record.mac.ifEmpty { formatMac(record.broadcastId) }
        broadcastID = record.broadcastId.ifEmpty { record.mac.replace(":", "").uppercase() }
        deviceName = record.name.ifEmpty { "CGM" }
        // An empty stored key leaves secretKey at whatever BTDeviceInfo sets by default.
        if (record.secretKey.isNotEmpty()) secretKey = record.secretKey
    }

    /**
     * Colons and dashes are removed and the result is uppercased, so "aa-bb-cc-dd-ee-ff" and
     * "AA:BB:CC:DD:EE:FF" both become "AABBCCDDEEFF".
     */
    private fun normalizeKey(raw: String): String =
        raw.replace(":", "").replace("-", "").uppercase().trim()

    private fun formatMac(broadcast: String): String {
        val clean = normalizeKey(broadcast)
        // Only a 12-character value is split into colon-separated pairs; any other length is
        // returned normalized but without colons.
        if (clean.length != 12) return clean
        return clean.chunked(2).joinToString(":")
    }
}
