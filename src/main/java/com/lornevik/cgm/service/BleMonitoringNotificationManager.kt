/*
 * Builds and posts two notifications for Bluetooth glucose monitoring: an ongoing status
 * notification for the foreground service, and a separate glucose reading notification. The latest
 * reading and the one before it are kept in a private preferences file. saveGlucoseSnapshot writes
 * them, and showGlucoseNotification reads them back to render the value, its time and a trend
 * arrow. A snapshot older than ten minutes is wiped instead of shown. Channels are created before
 * every post path.
 */
package com.lornevik.cgm.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.lornevik.cgm.app.AppLocaleStore
import com.lornevik.cgm.app.MainActivity
import com.lornevik.cgm.app.R
import com.lornevik.cgm.plugin.model.BloodSugarData
import com.lornevik.cgm.plugin.sync.policy.ThreeMinuteChartPhasePolicy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object BleMonitoringNotificationManager {
    const val NOTIFICATION_ID_SUMMARY = 1000
    const val NOTIFICATION_ID_BLE = 1001
    const val NOTIFICATION_ID_GLUCOSE = 1002

    const val CHANNEL_BLE = "verid_cgm_ble_status_v2"
    const val CHANNEL_GLUCOSE = "verid_cgm_glucose"

    private const val PREFS = "ble_monitoring_notification"
    private const val KEY_UTC = "last_glucose_utc"
    private const val KEY_VALUE = "last_glucose_value"
    private const val KEY_PREV_VALUE = "prev_glucose_value"

    /**
     * Snapshot age limit in seconds. For example, a reading with utc = now − 700 is past 600, so
     * it is cleared rather than shown.
     */
    private const val MAX_SNAPSHOT_AGE_SEC = 10 * 60L

    /**
     * Channel text comes from the locale-wrapped context, while the system service comes from the
     * plain context. Creating a channel with an existing ID only refreshes its name and
     * description, so repeated calls are harmless.
     */
    fun ensureChannels(context: Context) {
        val ctx = AppLocaleStore.wrap(context)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        val bleChannel = NotificationChannel(
            CHANNEL_BLE,
            ctx.getString(R.string.ble_foreground_notification_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = ctx.getString(R.string.ble_foreground_notification_channel_desc)
            setShowBadge(false)
            // The status notification is updated on every connection change, so its channel is
            // muted.
            setSound(null, null)
        }

        val glucoseChannel = NotificationChannel(
            CHANNEL_GLUCOSE,
            ctx.getString(R.string.ble_glucose_notification_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = ctx.getString(R.string.ble_glucose_notification_channel_desc)
            setShowBadge(true)
        }

        nm.createNotificationChannel(bleChannel)
        nm.createNotificationChannel(glucoseChannel)
    }

    /**
     * The body has three possible texts. It says connected when the link is up, reconnecting when
     * the controller still wants monitoring, and otherwise gives the plain service text.
     */
    fun buildBleStatusNotification(context: Context, connected: Boolean): Notification {
        val ctx = AppLocaleStore.wrap(context)
        val title = ctx.getString(R.string.ble_foreground_notification_title)
        val body = when {
            connected -> ctx.getString(R.string.ble_foreground_notification_connected)
            BleForegroundServiceController.shouldKeepMonitoring() ->
                ctx.getString(R.string.ble_foreground_notification_reconnecting)
            else -> ctx.getString(R.string.ble_foreground_notification_content)
        }
        // Swiping the notification away sends ACTION_STOP to the service through the delete
        // intent.
        val stopIntent = Intent(context, BleForegroundService::class.java).apply {
            action = BleForegroundService.ACTION_STOP
        }
        val deleteIntent = PendingIntent.getService(
            context,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_BLE)
            .setContentTitle(title)
            .setContentText(body)
            .setCustomContentView(bleStatusRemoteViews(context, title, body, compact = true))
            .setCustomBigContentView(bleStatusRemoteViews(context, title, body, compact = false))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setUsesChronometer(false)
            .setWhen(0L)
            .setContentIntent(mainPendingIntent(context))
            .setDeleteIntent(deleteIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // This is written after build() so the extras flag agrees with setShowWhen(false) and
        // setWhen(0).
        notification.extras.putBoolean(Notification.EXTRA_SHOW_WHEN, false)
        return notification
    }

    /**
     * The glucose notification is posted or cancelled to match showGlucose. It is never left in a
     * stale state.
     */
    fun postCompanionNotifications(context: Context, showGlucose: Boolean) {
        ensureChannels(context)
        if (showGlucose) {
            showGlucoseNotification(context)
        } else {
            cancelGlucose(context)
        }
    }

    fun postGroupedMonitoringNotifications(
        context: Context,
        connected: Boolean,
        showGlucose: Boolean
    ) {
        ensureChannels(context)
        // Without a NotificationManager nothing is posted, including the glucose notification.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.notify(NOTIFICATION_ID_BLE, buildBleStatusNotification(context, connected))
        postCompanionNotifications(context, showGlucose)
    }

    /**
     * Returns 0 when no reading has been saved or after clearSnapshot.
     */
    fun snapshotUtc(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_UTC, 0L)

    /**
     * The chart-phase policy decides acceptance against the stored snapshot time. The caller
     * supplies only the sample time in seconds.
     */
    fun shouldAcceptNativeChartPhaseGlucose(context: Context, sampleUtcSec: Long): Boolean =
        ThreeMinuteChartPhasePolicy.shouldAccept(
            sampleUtcSec,
            snapshotUtc(context)
        )

    /**
     * Rejected readings leave the stored snapshot untouched. Otherwise the currently stored value
     * moves to the previous slot before the new one replaces it.
     */
    fun saveGlucoseSnapshot(context: Context, data: BloodSugarData) {
        if (shouldSkipGlucose(data)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastValue = prefs.getFloat(KEY_VALUE, Float.NaN).toDouble()
        val editor = prefs.edit()
            .putLong(KEY_UTC, data.utc)
            .putFloat(KEY_VALUE, data.value.toFloat())
        // The previous slot is only overwritten when there was a real, positive prior value.
        if (lastValue.isFinite() && lastValue > 0) {
            editor.putFloat(KEY_PREV_VALUE, lastValue.toFloat())
        }
        editor.apply()
    }

    fun showGlucoseNotification(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val utc = prefs.getLong(KEY_UTC, 0L)
        val value = prefs.getFloat(KEY_VALUE, Float.NaN).toDouble()
        val prevValue = prefs.getFloat(KEY_PREV_VALUE, Float.NaN).toDouble()
        // Nothing is shown when no valid reading is stored, such as after a clear or on first run.
        if (utc <= 0L || !value.isFinite() || value <= 0) return
        // The stored UTC is in seconds, so the current time is converted from milliseconds.
        val ageSec = System.currentTimeMillis() / 1000L - utc
        if (ageSec > MAX_SNAPSHOT_AGE_SEC) {
            clearSnapshot(context)
            return
        }
        ensureChannels(context)
        val notification = buildGlucoseNotification(context, utc, value, computeTrend(prevValue, value))
        context.getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID_GLUCOSE, notification)
    }

    /**
     * This takes the same path as showGlucoseNotification, so an expired snapshot is cleared here
     * too.
     */
    fun repostLastGlucoseIfAny(context: Context) {
        showGlucoseNotification(context)
    }

    fun cancelGlucose(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID_GLUCOSE)
    }

    /**
     * Clears every key, including the previous value, so the next reading starts with a flat
     * trend.
     */
    fun clearSnapshot(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        cancelGlucose(context)
    }

    /**
     * Removes the summary and status IDs and also the glucose notification, which goes through
     * clearSnapshot.
     */
    fun cancelAll(context: Context) {
        clearSnapshot(context)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(NOTIFICATION_ID_SUMMARY)
        nm.cancel(NOTIFICATION_ID_BLE)
    }

    private fun buildGlucoseNotification(
        context: Context,
        utcSeconds: Long,
        valueMmol: Double,
        trend: Int
    ): Notification {
        val ctx = AppLocaleStore.wrap(context)
        val time = formatLocalTime(utcSeconds)
        // One decimal in the device locale, so 5.84 becomes "5.8", or "5,8" in comma-decimal
        // locales.
        val value = String.format(Locale.getDefault(), "%.1f", valueMmol)
        val arrow = trendArrowText(trend)
        val body = ctx.getString(
            R.string.ble_glucose_notification_content,
            time,
            value,
            arrow
        )
        // The notification is not ongoing and not auto-cancelled, so tapping it opens the app but
        // leaves it in place.
        return NotificationCompat.Builder(context, CHANNEL_GLUCOSE)
            .setContentTitle(
                ctx.getString(R.string.ble_foreground_notification_title)
            )
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.ic_notification)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setContentIntent(mainPendingIntent(context))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    /**
     * The compact view allows up to two body lines and the expanded view up to six. Turning off
     * single-line mode lets long status text wrap.
     */
    private fun bleStatusRemoteViews(
        context: Context,
        title: String,
        body: String,
        compact: Boolean
    ): RemoteViews {
        return RemoteViews(context.packageName, R.layout.notification_ble_status).apply {
            setTextViewText(R.id.ble_notification_title, title)
            setTextViewText(R.id.ble_notification_body, body)
            setInt(R.id.ble_notification_body, "setMaxLines", if (compact) 2 else 6)
            setBoolean(R.id.ble_notification_body, "setSingleLine", false)
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
     * FLAG_IMMUTABLE is required for apps targeting Android 12 or later.
     */
    private fun mainPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun shouldSkipGlucose(data: BloodSugarData): Boolean {
        // A reading is skipped only when both the time and the source value are empty.
        if (data.utc <= 0L && data.srcValue == 0) return true
        if (!data.value.isFinite() || data.value <= 0) return true
        // Values above 33 are rejected, along with non-finite or non-positive ones.
        return data.value > 33
    }

    /**
     * A change has to be more than 0.05 to count as a trend. From 5.0, a reading of 5.1 gives 1,
     * 4.9 gives -1, and 5.04 gives 0. A missing previous value also gives 0.
     */
    private fun computeTrend(previous: Double, current: Double): Int {
        if (!previous.isFinite() || previous <= 0) return 0
        return when {
            current > previous + 0.05 -> 1
            current < previous - 0.05 -> -1
            else -> 0
        }
    }

    private fun trendArrowText(trend: Int): String = when (trend) {
        1 -> "\u2191"
        -1 -> "\u2193"
        else -> "\u2192"
    }

    /**
     * Formats as 24-hour HH:mm in the device time zone. Seconds are multiplied by 1000 to get the
     * milliseconds that Date expects.
     */
    private fun formatLocalTime(utcSeconds: Long): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        sdf.timeZone = TimeZone.getDefault()
        return sdf.format(Date(utcSeconds * 1000L))
    }
}
