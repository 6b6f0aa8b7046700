/*
 * Wraps a file on disk as a log entry with its name, absolute path and formatted last-modified
 * time, and exposes it as a map.
 */
package com.lornevik.cgm.plugin.model

import com.lornevik.cgm.utils.AppUtils
import java.io.File

class LogFile(
    var type: Int,
    var fileName: String,
    var filePath: String,
    var createTime: String
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "type" to type,
            "fileName" to fileName,
            "filePath" to filePath,
            "createTime" to createTime
        )
    }

    companion object {
        fun transform(file: File): LogFile {
            return LogFile(
                type = 0,
                fileName = file.name,
                filePath = file.absolutePath,
                createTime = formatFileTime(file.lastModified())
            )
        }

        private fun formatFileTime(utc: Long): String {
            return AppUtils.fileTimeFormat.format(utc)
        }
    }
}
