/*
 * Collects app-level helpers for package metadata (name, version, icon), for handing files to
 * other apps through a FileProvider to share or install them, and for exporting a DataReport to a
 * CSV file. The export writes a byte order mark, then the report's header rows, then one row per
 * item, formatting times with formatDataTime. The file name comes from formatFileName and
 * currentDay. Share and install both derive the provider authority from the package name, so
 * getUriForFile only resolves when a provider is declared with that same authority. The date
 * formatters are single lazily created instances held by this singleton.
 */
package com.lornevik.cgm.utils

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.content.FileProvider
import com.opencsv.CSVWriter
import com.lornevik.cgm.plugin.model.DataReport
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtils {

    private const val YES = "Yes"

    var fileTimeFormat = SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.ENGLISH)

    private val dateFormat by lazy {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }

    val currentDay: String
        get() {
            // Gives the local day as eight digits, year first, and it is part of every export file
            // name.
            return dateFormat.format(Date())
        }

    // format ble data time
    private val timeFormat by lazy {
        SimpleDateFormat("HH:mm:ss,dd/MM/yyyy", Locale.getDefault())
    }

    fun formatDataTime(utc: Long): String {
        // utc is in seconds, and Date expects milliseconds, so 90 becomes 90000 ms and prints as
        // one minute thirty seconds past the epoch in the device's time zone.
        return timeFormat.format(Date(utc * 1000))
    }

    /**
     * Colons are stripped from the MAC and letters are upper-cased, so a mac of a1:b2 gives
     * A1B2-<currentDay>.csv. The same device on the same day always maps to the same name.
     */
    private fun formatFileName(report: DataReport) =
        "${report.mac.replace(":", "").uppercase()}-${currentDay}.csv"

    fun getPackageName(context: Context): String {
        return try {
            // Returns the name reported by the package manager, or an empty string when the lookup
            // throws.
            context.packageManager.getPackageInfo(context.packageName, 0).packageName
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * A BitmapDrawable icon gives its own bitmap; any other drawable type, such as an adaptive
     * icon, is drawn onto a new bitmap of its intrinsic size.
     */
    fun getBitmap(context: Context): Bitmap {
        var packageManager: PackageManager? = null
        var applicationInfo: ApplicationInfo? = null
        try {
            packageManager = context.applicationContext
                .packageManager
            applicationInfo = packageManager!!.getApplicationInfo(
                context.packageName, 0
            )
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val appIcon = packageManager!!.getApplicationIcon(applicationInfo!!)
        if (appIcon is BitmapDrawable) return appIcon.bitmap
        val bitmap = Bitmap.createBitmap(appIcon.intrinsicWidth, appIcon.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A drawable's bounds start out empty, so without this call draw paints nothing. Matching
        // the bounds to the canvas fills the whole new bitmap.
        appIcon.setBounds(0, 0, canvas.width, canvas.height)
        appIcon.draw(canvas)
        return bitmap
    }

    fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return "${packageInfo.versionName}"
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getAppVersionCode(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return "${packageInfo.versionCode}"
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getVersionTag(context: Context): String {
        var version = getAppVersion(context)
        // An empty string from either lookup means it failed, so it is shown as ?. A failed code
        // lookup therefore gives ver=<name>(?).
        version = if (version.isEmpty()) "?" else version
        var versionCode = getAppVersionCode(context)
        versionCode = if (versionCode.isEmpty()) "?" else versionCode
        return "ver=$version($versionCode)"
    }

    fun share(activity: Activity, file: File?, requestCode: Int): Boolean {
        // A null file makes file?.exists() null and a missing file makes it false, and both return
        // false before any intent is built.
        if (file?.exists() != true) {
            SecureLog.e("BT-BLE", "failed to share file,not found")
            return false
        }
        val fileUri: Uri =
            FileProvider.getUriForFile(activity, fileProviderAuthority(activity), file)
        val mimeType = mimeTypeForShare(file)

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = mimeType
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, file.name)
        // The URI is set both as EXTRA_STREAM and as clipData, because the read-grant flag covers
        // URIs in the intent's data and clip data, not extras alone.
        shareIntent.clipData = ClipData.newUri(activity.contentResolver, file.name, fileUri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A positive requestCode asks for onActivityResult after the chooser closes. Zero or a
        // negative code starts the chooser without a result.
        if (requestCode > 0) {
            activity.startActivityForResult(
                Intent.createChooser(shareIntent, null), requestCode
            )
        } else {
            activity.startActivity(Intent.createChooser(shareIntent, null))
        }
        return true
    }

    private fun mimeTypeForShare(file: File): String {
        val lower = file.name.lowercase(Locale.US)
        // The name was lowercased, so REPORT.CSV also gives text/csv. Any extension not listed
        // falls back to a generic binary type.
        return when {
            lower.endsWith(".csv") -> "text/csv"
            lower.endsWith(".zip") -> "application/zip"
            lower.endsWith(".pdf") -> "application/pdf"
            lower.endsWith(".txt") -> "text/plain"
            lower.endsWith(".json") -> "application/json"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }

    private fun fileProviderAuthority(context: Context) =
        "${context.packageName}.fileprovider"

    fun installApk(activity: Activity, file: File): Boolean {
        // The .apk suffix check ignores case, so update.APK passes but update.apk.zip does not.
        if (!file.exists() || !file.name.endsWith(".apk", ignoreCase = true)) {
            SecureLog.e("AppUtils", "installApk: invalid file")
            return false
        }
        // Unlike share, errors from getUriForFile or startActivity are caught here and reported as
        // false.
        return try {
            val uri = FileProvider.getUriForFile(activity, fileProviderAuthority(activity), file)
            val install = Intent(Intent.ACTION_VIEW).apply {
                // The package-archive MIME type routes the view intent to the installer, and the
                // read grant lets the installer open the provider URI.
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(install)
            true
        } catch (e: Exception) {
            SecureLog.e("AppUtils", "installApk failed", e)
            false
        }
    }

    fun saveDataFile(report: DataReport): File? {
        try {
            // The file goes under FileHandler.appLogPath() with the per-device, per-day name, so a
            // second export on the same day reuses this path.
            val file = File(FileHandler.appLogPath() + File.separator + formatFileName(report))
            if (!file.exists()) {
                file.createNewFile()
            }
            // append=false truncates any earlier content, so the file holds only this report.
            FileOutputStream(file, false).use { out ->
                // UTF-8 byte order mark
                out.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))

                // The BOM is written as raw bytes before the writer wraps the stream, so it
                // appears once at the very start and is not re-encoded.
                OutputStreamWriter(out, StandardCharsets.UTF_8).use { writer ->
                    val csvWriter = CSVWriter(writer)
                    // header
                    csvWriter.writeNext(DataReport.header())
                    csvWriter.writeNext(DataReport.headerContent(report))
                    // An empty array writes a blank line, which separates the report header block
                    // from the data table.
                    csvWriter.writeNext(arrayOf())

                    // data
                    csvWriter.writeNext(DataReport.dataHeader())
                    // Row numbers start at 1, so the third item is written with index 3.
                    report.items.forEachIndexed { index, item ->
                        val idx = index + 1
                        val value = item.value
                        // The item's own glucoseDisplay wins. Otherwise the value is compared
                        // strictly against the bounds, so a value equal to a bound counts as in
                        // range. With glucoseLowBound 2.2, a value of 1.9 reads LOW, while 5.26
                        // reads 5.3 mmol/L.
                        val glucoseText: String = item.glucoseDisplay ?: when {
                            value < report.glucoseLowBound -> "LOW"
                            value > report.glucoseHighBound -> "HIGH"
                            else -> String.format(Locale.US, "%.1f mmol/L", value)
                        }

                        val hyperHypo: String =
                            item.warningFlag ?: if (value < report.warningLow || value >= report.warningHigh) {
                                YES
                            } else {
                                ""
                            }

                        // This uses the same strict comparisons as glucoseText, and an in-range
                        // value leaves this column empty.
                        val rangeStatus = item.rangeStatus ?: when {
                            value < report.glucoseLowBound -> "LOW"
                            value > report.glucoseHighBound -> "HIGH"
                            else -> ""
                        }

                        // The column order must match DataReport.dataHeader(): index, time, raw
                        // value to six decimals (0.000000 when rawValue is null), temperature with
                        // one decimal and a ℃ suffix, then the three text columns.
                        csvWriter.writeNext(
                            arrayOf(
                                "$idx",
                                formatDataTime(item.utc),
                                String.format(
                                    Locale.US,
                                    "%.6f",
                                    item.rawValue ?: 0.0,
                                ),
                                String.format(Locale.US, "%.1f℃", item.temperature),
                                glucoseText,
                                hyperHypo,
                                rangeStatus,
                            ),
                        )
                    }
                    // Flushing pushes the CSVWriter's buffered rows into the stream writer before
                    // use closes it.
                    csvWriter.flush()
                }
            }

            // Both streams have closed by this point, so the logged size counts the BOM and every
            // written row.
            SecureLog.e("Dev-BLE", "export data csv file: size=${file.length()}")
            return file
        } catch (e: Exception) {
            // Any error is printed and the caller gets null, even though a partly written file may
            // remain on disk.
            e.printStackTrace()
        }
        return null
    }
}
