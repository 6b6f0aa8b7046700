/*
 * Posts high-glucose alert notifications and drives the sound and vibration that go with them.
 * show and showWithSound choose a channel and then hand off to postStyledNotification, which posts
 * a custom layout and then starts looping MediaPlayer playback or a repeating vibration. The
 * player, the vibrator and their stop timers are fields of this object, shared by every caller.
 * Each new sound or vibration cancels the one before it, a main-looper Handler ends each after 30
 * seconds, and stop() ends both at once.
 */
package com.lornevik.cgm.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.lornevik.cgm.app.AppLocaleStore
import com.lornevik.cgm.app.MainActivity
import com.lornevik.cgm.app.R

object HighGlucoseAlertNotificationHelper {
    /**
     * Public ID for show(), also used as the PendingIntent request code. The other two IDs differ
     * from it, so vibrate-only and sound posts appear as separate notifications.
     */
    const val NOTIFICATION_ID = 2101
    private const val VIBRATE_NOTIFICATION_ID = 2102
    private const val SOUND_NOTIFICATION_ID = 2103
    private const val ALERT_SOUND_DURATION_MS = 30_000L
    private const val ALERT_VIBRATE_DURATION_MS = 30_000L

    /**
     * The stop Runnables are kept so removeCallbacks can drop a pending timeout when a newer alert
     * replaces the current one or stop() is called.
     */
    private var alertPlayer: MediaPlayer? = null
    private var alertVibrator: Vibrator? = null
    private var alertStop: Runnable? = null
    private var vibrateStop: Runnable? = null
    private val alertHandler = Handler(Looper.getMainLooper())

    fun show(
        context: Context,
        title: String,
        content: String,
        subtitle: String?,
        soundIndex: Int,
        playSound: Boolean = true,
        alsoVibrate: Boolean = false,
    ) {
        val rawRes = rawResFor(soundIndex)
        // Example: soundIndex 3 with playSound gives R.raw.beep, so playCustom is true, the silent
        // channel is used and MediaPlayer plays the file. soundIndex 0 gives null, so the "system"
        // channel with the default notification sound is used.
        val playCustom = playSound && rawRes != null
        val notificationId = NOTIFICATION_ID
        // Only indexes without a raw file reach ensureChannel: 1 gets the vibrate_long channel,
        // and anything other than 1–5 gets the system-sound channel.
        val channelId = if (playSound && !playCustom) {
            ensureChannel(context, soundIndex)
        } else {
            ensureSilentChannel(context)
        }
        postStyledNotification(context, title, content, subtitle, channelId, notificationId, playSound, playCustom, rawRes, soundIndex, alsoVibrate)
    }

    /** Show a notification + vibrate only (no ring/beep). */
    fun showVibrate(context: Context, title: String, content: String) {
        val channelId = ensureSilentChannel(context)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(mainPendingIntent(context))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSilent(true)
            .build()
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.notify(VIBRATE_NOTIFICATION_ID, notification)
        vibrateAlert(context)
    }

    /** Show the styled alert notification under the sound notification id. */
    fun showWithSound(
        context: Context,
        title: String,
        content: String,
        subtitle: String? = null,
        soundIndex: Int,
        playSound: Boolean = true,
        alsoVibrate: Boolean = false,
    ) {
        val rawRes = rawResFor(soundIndex)
        val playCustom = playSound && rawRes != null
        val channelId = if (playSound && !playCustom) {
            ensureChannel(context, soundIndex)
        } else {
            ensureSilentChannel(context)
        }
        postStyledNotification(context, title, content, subtitle, channelId, SOUND_NOTIFICATION_ID, playSound, playCustom, rawRes, soundIndex, alsoVibrate)
    }

    private fun postStyledNotification(
        context: Context,
        title: String,
        content: String,
        subtitle: String?,
        channelId: String,
        notificationId: Int,
        playSound: Boolean,
        playCustom: Boolean,
        rawRes: Int?,
        soundIndex: Int,
        alsoVibrate: Boolean = false,
    ) {
        val localizedContext = AppLocaleStore.wrap(context)
        // A null or blank subtitle falls back to the localized default meta line.
        val meta = subtitle?.takeIf { it.isNotBlank() }
            ?: localizedContext.getString(R.string.glucose_alert_notification_meta)
        val emphasizedView = RemoteViews(
            context.packageName,
            R.layout.notification_high_glucose_alert,
        ).apply {
            setTextViewText(R.id.notification_meta, meta)
            setTextViewText(R.id.notification_title, title)
            setTextViewText(R.id.notification_body, content)
            setImageViewResource(R.id.notification_logo, R.drawable.live_logo_light)
            setImageViewResource(R.id.notification_alert_icon, R.drawable.ic_glucose_alert)
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setCustomContentView(emphasizedView)
            .setCustomBigContentView(emphasizedView)
            .setContentIntent(mainPendingIntent(context))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // In both cases the channel is already the silent one, and a custom sound is played by
        // MediaPlayer. Marking the notification silent keeps the post itself from alerting
        // audibly.
        if (!playSound || playCustom) {
            builder.setSilent(true)
        }
        val notification = builder.build()
        // Without a NotificationManager, this returns before any sound or vibration starts.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.notify(notificationId, notification)
        if (playCustom && rawRes != null) {
            playAlertSound(context, rawRes)
        } else if (playSound && soundIndex == 1) {
            vibrateAlert(context)
        }
        // Index 1 with playSound is left out here because it already vibrated in the branch
        // above.
        if (alsoVibrate && !(playSound && soundIndex == 1)) {
            vibrateAlert(context)
        }
    }

    /**
     * Ends playback, vibration and both pending timeouts. Posted notifications stay visible.
     */
    fun stop() {
        stopAlertSound()
        vibrateStop?.let { alertHandler.removeCallbacks(it) }
        alertVibrator?.cancel()
        alertVibrator = null
        vibrateStop = null
    }

    private fun playAlertSound(context: Context, rawRes: Int) {
        // Only one player exists at a time, so any earlier one is stopped and released first.
        stopAlertSound()
        val mp = MediaPlayer()
        alertPlayer = mp
        try {
            val afd = context.resources.openRawResourceFd(rawRes)
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            // Looping continues until the Runnable posted below calls stopAlertSound after 30 s.
            mp.isLooping = true
            mp.prepare()
            mp.start()
            alertStop = Runnable { stopAlertSound() }
            alertHandler.postDelayed(alertStop!!, ALERT_SOUND_DURATION_MS)
        } catch (_: Exception) {
            // On any failure the player is released. The field is cleared only if it still points
            // at this player.
            mp.release()
            if (alertPlayer === mp) alertPlayer = null
        }
    }

    private fun vibrateAlert(context: Context) {
        // The previous vibration and its timeout are cancelled first, so a new call restarts the
        // 30 s window.
        vibrateStop?.let { alertHandler.removeCallbacks(it) }
        alertVibrator?.cancel()
        val vibrator = vibratorOf(context) ?: return
        if (!vibrator.hasVibrator()) return
        alertVibrator = vibrator
        // Timings are 0 ms delay, 1000 ms on and 200 ms off, and repeat index 0 loops the whole
        // array. That makes 1.2 s cycles, about 25 in the 30 s before the timeout cancels it.
        val effect = VibrationEffect.createWaveform(longArrayOf(0, 1_000, 200), 0)
        // On Android 13 and later the vibration is tagged with alarm usage. Older versions use the
        // plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val attrs = VibrationAttributes.Builder()
                .setUsage(VibrationAttributes.USAGE_ALARM)
                .build()
            vibrator.vibrate(effect, attrs)
        } else {
            vibrator.vibrate(effect)
        }
        val stop = Runnable {
            vibrator.cancel()
            // The identity check keeps a late timeout from clearing a vibrator that a newer alert
            // stored.
            if (alertVibrator === vibrator) alertVibrator = null
            vibrateStop = null
        }
        vibrateStop = stop
        alertHandler.postDelayed(stop, ALERT_VIBRATE_DURATION_MS)
    }

    private fun vibratorOf(context: Context): Vibrator? {
        // On API 31 and later the default vibrator comes from VibratorManager; earlier versions
        // use VIBRATOR_SERVICE. Either path yields null when the service is unavailable.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(VibratorManager::class.java))?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    private fun stopAlertSound() {
        alertStop?.let { alertHandler.removeCallbacks(it) }
        alertStop = null
        alertPlayer?.let { mp ->
            try {
                // stop() can throw if the player never reached a started or prepared state.
                // release() still runs afterwards.
                mp.stop()
            } catch (_: Exception) { /* not yet playing */ }
            mp.release()
        }
        alertPlayer = null
    }

    // ── Channel management ──────────────────────────────────────────────

    private fun ensureChannel(context: Context, soundIndex: Int): String {
        val channelId = channelIdFor(soundIndex)
        // Without a NotificationManager the ID is returned and no channel is created. An existing
        // channel is returned as is, because Android fixes a channel's sound once it is created.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return channelId
        if (nm.getNotificationChannel(channelId) != null) return channelId

        val localizedContext = AppLocaleStore.wrap(context)
        val channel = NotificationChannel(
            channelId,
            localizedContext.getString(R.string.glucose_alert_notification_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = localizedContext.getString(R.string.glucose_alert_notification_channel_desc)
            setShowBadge(true)
            enableVibration(true)
            if (soundIndex == 1) {
                setSound(null, null)
                // Vibration-only channel: six 1000 ms pulses separated by 200 ms gaps, 6×1000 +
                // 5×200 = 7000 ms in total.
                vibrationPattern = longArrayOf(0, 1_000, 200, 1_000, 200, 1_000, 200, 1_000, 200, 1_000, 200, 1_000)
            } else {
                val rawRes = rawResFor(soundIndex)
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // For index 0 or any out-of-range index rawResFor gives null, so the system
                // default notification sound is used.
                val uri = if (rawRes != null) {
                    Uri.parse("android.resource://${context.packageName}/$rawRes")
                } else {
                    Settings.System.DEFAULT_NOTIFICATION_URI
                }
                setSound(uri, attrs)
            }
        }
        nm.createNotificationChannel(channel)
        return channelId
    }

    private fun ensureSilentChannel(context: Context): String {
        // One fixed ID is shared by every silent post, so this channel is created once.
        val channelId = "verid_cgm_glucose_alert_silent"
        val nm = context.getSystemService(NotificationManager::class.java) ?: return channelId
        if (nm.getNotificationChannel(channelId) != null) return channelId
        val localizedContext = AppLocaleStore.wrap(context)
        val channel = NotificationChannel(
            channelId,
            localizedContext.getString(R.string.glucose_alert_notification_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = localizedContext.getString(R.string.glucose_alert_notification_channel_desc)
            setShowBadge(true)
            setSound(null, null)
            // Vibration is disabled here; callers that want it run vibrateAlert.
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)
        return channelId
    }

    private fun channelIdFor(soundIndex: Int): String {
        // Each index gets its own channel ID because a channel's sound cannot be changed later.
        // For example, 4 gives "verid_cgm_glucose_alert_low", and unknown indexes share
        // "..._system".
        val suffix = when (soundIndex) {
            5 -> "high"
            4 -> "low"
            3 -> "beep"
            2 -> "didi"
            1 -> "vibrate_long"
            else -> "system"
        }
        return "verid_cgm_glucose_alert_$suffix"
    }

    /**
     * Index 1 and any index outside 2–5 have no bundled sound, and the callers then rely on
     * channel sound or vibration.
     */
    private fun rawResFor(soundIndex: Int): Int? = when (soundIndex) {
        5 -> R.raw.high
        4 -> R.raw.low
        3 -> R.raw.beep
        2 -> R.raw.didi
        else -> null
    }

    private fun mainPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward rather than
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A fixed request code with FLAG_UPDATE_CURRENT makes every alert share one immutable
        // PendingIntent.
        return PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
