/*
 * Hosts the Flutter UI and connects it to native code: the Bluetooth plugin is added to the
 * engine, and two method channels are served. One installs an APK from a file path sent by Dart;
 * the other shows or stops glucose alert notifications through HighGlucoseAlertNotificationHelper.
 * Each handler answers every call exactly once, with success, an error or notImplemented.
 */
package com.lornevik.cgm.app

import com.lornevik.cgm.plugin.NativeBluetoothPlugin
import com.lornevik.cgm.service.HighGlucoseAlertNotificationHelper
import com.lornevik.cgm.utils.AppUtils
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val activity = this
        flutterEngine.plugins.add(NativeBluetoothPlugin())
        // App 更新 MethodChannel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.lornevik.cgm/app_update"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "installApk" -> {
                    val path = call.argument<String>("path")
                    // Null and blank paths get an error instead of being passed to File; otherwise
                    // Dart receives whatever installApk returns as the success value.
                    if (path.isNullOrBlank()) {
                        result.error("invalid_path", "path is empty", null)
                    } else {
                        result.success(AppUtils.installApk(activity, File(path)))
                    }
                }
                else -> result.notImplemented()
            }
        }
        // 高血糖告警通知 MethodChannel（标题/内容/铃声/是否响铃与振动）
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.lornevik.cgm/alert_notification"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "showHighGlucoseAlert" -> {
                    // Missing arguments get defaults: empty title and content, sound index 0,
                    // sound on and vibration off; subtitle stays null when it is absent.
                    val title = call.argument<String>("title") ?: ""
                    val content = call.argument<String>("content") ?: ""
                    val subtitle = call.argument<String?>("subtitle")
                    val soundIndex = call.argument<Int>("soundIndex") ?: 0
                    val playSound = call.argument<Boolean>("playSound") ?: true
                    val alsoVibrate = call.argument<Boolean>("alsoVibrate") ?: false
                    HighGlucoseAlertNotificationHelper.show(
                        activity, title, content, subtitle, soundIndex, playSound, alsoVibrate
                    )
                    // Success is sent right after show is called, so a problem inside it that does
                    // not throw is not reported to Dart.
                    result.success(true)
                }
                "showGlucoseSoundAlert" -> {
                    // Reads the same arguments with the same defaults as showHighGlucoseAlert, but
                    // calls showWithSound.
                    val title = call.argument<String>("title") ?: ""
                    val content = call.argument<String>("content") ?: ""
                    val subtitle = call.argument<String?>("subtitle")
                    val soundIndex = call.argument<Int>("soundIndex") ?: 0
                    val playSound = call.argument<Boolean>("playSound") ?: true
                    val alsoVibrate = call.argument<Boolean>("alsoVibrate") ?: false
                    HighGlucoseAlertNotificationHelper.showWithSound(
                        activity, title, content, subtitle, soundIndex, playSound, alsoVibrate
                    )
                    result.success(true)
                }
                "showVibrateAlert" -> {
                    // Only title and content are read; any other arguments sent with this method
                    // are ignored.
                    val title = call.argument<String>("title") ?: ""
                    val content = call.argument<String>("content") ?: ""
                    HighGlucoseAlertNotificationHelper.showVibrate(activity, title, content)
                    result.success(true)
                }
                "stopAlertSound" -> {
                    // Takes no arguments and reports success without checking whether an alert was
                    // playing.
                    HighGlucoseAlertNotificationHelper.stop()
                    result.success(true)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }
}
