/*
 * Builds the app's log, crash, BLE and cache directories and offers helpers to copy, delete,
 * rename, read and list files in them. The directories sit under app-specific external storage
 * when it is mounted, otherwise under internal storage. getLogPath picks that root and getFilePath
 * appends a subpath, creating each folder on the way. The lazy init fills the four path fields
 * once, so LOG_PARENT is set only after appLogPath, crashPath or bleLogPath has run. Database
 * export copies the .db file with its -wal and -shm companions into a hidden folder under the log
 * tree, and deleteDbFile removes that folder again.
 */
package com.lornevik.cgm.utils

import android.os.Environment
import android.text.TextUtils
import com.lornevik.cgm.app.AppHolder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * 文件操作
 */
object FileHandler {
    /** 日志文件格式 */
    private val LOG_FILE_FORMAT = arrayOf(".log", ".dat", ".txt")

    /** 应用内部缓存目录 */
    private const val DISK_CACHE_PATH = "/verid-cgm"

    /** 日志文件存储根路径 */
    lateinit var LOG_PARENT: String
        /**
         * Assigned only by init; because it is lateinit, reading it before any path getter has
         * called init throws.
         */
        private set

    /** 应用日志文件路径 */
    private lateinit var APP_LOG: String

    /** 崩溃日志存储路径 */
    private lateinit var CRASH_PATH: String

    /** BLE 蓝牙日志存储文件路径 */
    private lateinit var BLE_LOG: String

    /**
     * Set once init has filled the path fields; later calls reuse the stored strings.
     */
    private var hasInit = false

    private fun init() {
        if (!hasInit) {
            // Each stored path ends with a separator, so callers can append a file name directly,
            // e.g. .../verid-cgm/log/app/ followed by the name.
            LOG_PARENT = "${getFilePath("/log")}${File.separator}"
            APP_LOG = "${getFilePath("/log${File.separator}app")}${File.separator}"
            CRASH_PATH = "${getFilePath("/log${File.separator}crash")}${File.separator}"
            BLE_LOG = "${getFilePath("/log${File.separator}ble")}${File.separator}"
            hasInit = true
        }
    }

    /**
     * 获取记录日志的目录
     */
    private fun getLogPath(isCache: Boolean = false): String {
        // With external storage mounted, the root is the external cache dir or the external files
        // subfolder; otherwise it is the internal cache or files dir. The DISK_CACHE_PATH folder
        // name ends up in the path in every branch.
        val path = when {
            Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED -> {
                if (isCache) {
                    AppHolder.context.externalCacheDir.toString() + DISK_CACHE_PATH
                } else {
                    // getExternalFilesDir is given DISK_CACHE_PATH itself, so no suffix is
                    // appended in this branch.
                    val file = AppHolder.context.getExternalFilesDir(DISK_CACHE_PATH)
                    file!!.absolutePath
                }
            }
            isCache -> {
                AppHolder.context.cacheDir.toString() + DISK_CACHE_PATH
            }
            else -> {
                AppHolder.context.filesDir.toString() + DISK_CACHE_PATH
            }
        }
        // Creates the root if it is missing, so callers get a path to an existing directory.
        File(path).run { if (!exists()) { mkdirs() } }
        return path
    }

    private fun getFilePath(name: String, isCache: Boolean = false): String {
        // name is appended as given, so it must start with a slash; getCachePath passes "/cache/",
        // which leaves a trailing separator, while the names passed by init do not.
        val bleLogDir = getLogPath(isCache) + name
        // 创建所在文件夹
        val bleDirs = File(bleLogDir)
        if (!bleDirs.exists()) bleDirs.mkdirs()
        return bleLogDir
    }

    /**
     * 获取缓存目录地址
     * @return 缓存目录地址
     */
    fun getCachePath(): String = getFilePath("/cache/", true)

    /**
     * 导出数据库文件
     */
    fun exportDbFile(name: String) {
        // 复制数据库文件
        copyFile(AppHolder.context.getDatabasePath("$name.db").path,
            "${getFilePath("/log/.database/")}$name.db")

        // 复制预写日志文件
        copyFile(AppHolder.context.getDatabasePath("$name.db-wal").path,
            "${getFilePath("/log/.database/")}$name.db-wal")

        // 复制共享内存文件
        copyFile(AppHolder.context.getDatabasePath("$name.db-shm").path,
            "${getFilePath("/log/.database/")}$name.db-shm")
    }

    /**
     * Removes the export directory together with the database files copied into it.
     */
    fun deleteDbFile() {
        // getFilePath recreates the folder just before it is deleted, so deleteDirectory always
        // finds it; the result is dropped.
        deleteDirectory(getFilePath("/log/.database/"))
    }

    /**
     * Each of the three path getters calls init first, which is what sets their lateinit fields.
     */
    fun appLogPath(): String {
        init()
        return APP_LOG
    }

    fun crashPath(): String {
        init()
        return CRASH_PATH
    }

    fun bleLogPath(): String {
        init()
        return BLE_LOG
    }

    /**
     * 保存错误日志到文件中
     * @param content String
     */
    fun write2ErrorLog(content: String) {
        // Uses the root log path rather than CRASH_PATH, so crash.txt sits beside the log folder.
        val errorPath = getLogPath() + "/crash.txt"
        val errorFile = File(errorPath)
        var fos: FileOutputStream? = null
        try {
            // An existing file is deleted and recreated, so each call replaces the previous
            // content instead of appending.
            if (errorFile.exists()) {
                errorFile.delete()
            } else {
                errorFile.parentFile?.run { mkdirs() }
            }
            errorFile.createNewFile()
            fos = FileOutputStream(errorFile)
            // Kotlin's toByteArray encodes as UTF-8.
            fos.write(content.toByteArray())
        } catch (e: Exception) {
            // Failures are only printed; the caller gets no signal.
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * 判断文件是否存在
     *
     * @return true 文件存在
     */
    fun isFileExist(path: String): Boolean {
        // An empty path returns false without touching the file system, and any exception from
        // File also yields false.
        if (TextUtils.isEmpty(path)) {
            return false
        }
        try {
            val file = File(path)
            if (file.exists()) {
                return true
            }
        } catch (ignored: Exception) {
        }
        return false
    }

    /**
     * 删除文件
     * @param filePath 文件路径
     * @return 是否删除成功
     */
    fun deleteFile(filePath: String): Boolean {
        val file = File(filePath)
        // Only regular files are deleted; a directory or a missing path gives false.
        return if (file.isFile && file.exists()) {
            file.delete()
        } else false
    }

    fun deleteDirectory(path: String): Boolean {
        // A trailing separator is added before the File is built, e.g. "a/b" becomes "a/b/".
        val directoryPath = if (path.endsWith(File.separator)) path else path + File.separator
        val directory = File(directoryPath)
        if (!directory.exists() || !directory.isDirectory) {
            return false
        }
        // 删除文件夹下的所有文件(包括子目录)
        val files = directory.listFiles()!!
        // Children are removed depth first; the first one that fails stops the walk with false,
        // leaving the remaining entries and this directory in place.
        var flag = true
        for (i in files.indices) {
            flag = if (files[i].isFile) {
                // 删除子文件
                deleteFile(files[i].absolutePath)
            } else {
                // 删除子目录
                deleteDirectory(files[i].absolutePath)
            }
            if (!flag) {
                return false
            }
        }
        // flag is still true whenever the loop finishes, so the emptied directory itself is
        // removed; an empty directory skips the loop and is deleted directly.
        return if (flag) directory.delete() else false
    }

    /**
     * 删除文件夹
     * @param filePath 文件夹路径
     * @return 是否删除成功
     */
    fun deleteFolder(filePath: String): Boolean {
        val file = File(filePath)
        // Regular files go to deleteFile and anything else to deleteDirectory; a missing path
        // returns false.
        if (file.exists()) {
            return if (file.isFile) {
                deleteFile(filePath)
            } else deleteDirectory(filePath)
        }
        return false
    }

    /**
     * 修改文件名
     * @param filePath 文件路径
     * @param newPath 新路径
     */
    fun changeFileName(filePath: String, newPath: String) {
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(newPath)) {
            try {
                val file = File(filePath)
                if (file.exists()) {
                    // The result of renameTo is ignored, so a failed rename or move goes
                    // unnoticed.
                    file.renameTo(File(newPath))
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 复制文件地址
     */
    fun copyFile(fromPath: String, toPath: String) {
        var fileOutputStream: FileOutputStream? = null
        try {
            val file = File(fromPath)
            // A missing source is skipped without error, so exportDbFile passes when a -wal or
            // -shm file does not exist.
            if (!file.exists()) {
                return
            }
            // The target is created or truncated, so a repeated export overwrites the earlier
            // copy; its parent folder must already exist.
            fileOutputStream = FileOutputStream(toPath)
            // 创建数据缓冲区
            file.inputStream().use { inputStream ->
                val buffer = ByteArray(10240)
                var len: Int
                // Copies in 10240-byte chunks until read stops returning a positive count, e.g. a
                // 25000-byte file takes reads of 10240, 10240 and 4520 bytes.
                while (inputStream.read(buffer).also { len = it } > 0) {
                    fileOutputStream.write(buffer, 0, len)
                }
            }
            fileOutputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fileOutputStream?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * 检测文件目录，目录不存在则创建目录
     * @param path
     */
    fun checkFilePath(path: String) {
        try {
            val file = File(path)
            if (!file.exists()) {
                if (file.isDirectory) {
                    file.mkdirs()
                } else {
                    // For a missing path the parent folders are created, so a later write to that
                    // path can create the file.
                    file.parentFile?.run { mkdirs() }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 读取本地文件
     * @param file
     */
    fun readData(file: File): ByteArray? {
        var inputStream: FileInputStream? = null
        // Stays null if the file cannot be opened, so the caller gets null for a missing or
        // unreadable file.
        var buffer: ByteArray? = null
        try {
            inputStream = FileInputStream(file)
            // The array is sized from available(), the number of bytes the file stream reports as
            // readable.
            buffer = ByteArray(inputStream.available())
            while (inputStream.read(buffer) > 0);
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            inputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return buffer
    }

    private fun filterLogFile(fileName: String, deviceMac: String): Boolean {
        // Matches on the lower-cased name, so "BLE.LOG" counts as a .log file.
        return fileName.lowercase(Locale.ROOT).run {
            LOG_FILE_FORMAT.any { endsWith(it) }
        }
    }

    /**
     * Returns only the regular files directly inside the BLE log folder whose names end in one of
     * LOG_FILE_FORMAT. A folder that is empty or cannot be listed gives an empty list; null comes
     * back only when an exception is thrown.
     */
    fun getLogFiles(mac: String): List<File>? {
        return try {
            val logFiles = mutableListOf<File>()
            File(bleLogPath()).listFiles()?.run {
                if (isNotEmpty()) {
                    this.forEach { file ->
                        if (file.isFile) {
                            val fileName = file.name
                            // 过滤文件
                            if (filterLogFile(fileName, mac)) {
                                logFiles += file
                            }
                        }
                    }
                }
            }
            logFiles
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
