/*
 * Mutable result record for one mac; toJson reads the current property values each time it is
 * called.
 */
package com.lornevik.cgm.plugin.model

data class NativeSetResponse(
    var mac: String,
    var state: Boolean,
    var msg: String,
) {
    fun toJson(): Map<String, Any> {
        return mapOf<String, Any>(
            "mac" to mac,
            "state" to state,
            "msg" to msg,
        )
    }
}
