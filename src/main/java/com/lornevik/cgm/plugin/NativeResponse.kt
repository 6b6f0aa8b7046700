/*
 * Holds one outgoing event and flattens it to a map; eventId is added only when it is non-null and
 * not blank.
 */
package com.lornevik.cgm.plugin

data class NativeResponse(
    val mac: String,
    val type: String,
    val data: String,
    val eventId: String? = null,
) {
    fun toJson(): Map<String, Any> {
        return buildMap {
            put("mac", mac)
            put("type", type)
            put("data", data)
            eventId?.takeIf { it.isNotBlank() }?.let { put("eventId", it) }
        }
    }
}
