/*
 * Used with File.listFiles to keep only regular files whose names LogFileInfo accepts as log
 * files.
 */
package com.pridevan.plugin.ble.link.log;

import java.io.File;
import java.io.FileFilter;

/**
 * 只接受日志文件名格式的文件
 */
class LogFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file != null && file.isFile() && LogFileInfo.isLogFileName(file.getName());
    }
}
