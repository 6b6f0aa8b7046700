/*
 * Forwards a sync session payload to notifyDataChanged after converting the MAC string with
 * StringUtils.parseMac.
 */
package com.lornevik.cgm.plugin

import com.lornevik.cgm.utils.StringUtils

internal fun notifySyncSessionEvent(
    mac: String,
    payload: Map<String, Any?>,
    dataType: NativeDataType
) = NativeSyncHandler.notifyDataChanged(StringUtils.parseMac(mac), payload, dataType)
