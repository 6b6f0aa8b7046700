/*
 * Carries a setting as a type string and a payload string, exported as a two-key map.
 */
package com.lornevik.cgm.plugin.model

data class NativeSetting(
    var type: String,
    var payload: String,

) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "type" to type,
            "payload" to payload
        )
    }
}
