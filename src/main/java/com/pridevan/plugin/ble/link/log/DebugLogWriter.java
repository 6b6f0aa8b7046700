/*
 * Writes per-device debug log files on a dedicated HandlerThread. The constructor resumes the
 * latest file found for the normalized MAC, or creates a new numbered file with a header.
 * logMessage and logEvent then post messages that LogWorkerHandler turns into lines through
 * writeLogLine. writeLogLine moves on to the next numbered file once a write would pass 8 MiB, and
 * links the old and new files with marker lines. After release stops the worker, posted calls are
 * dropped.
 */
package com.pridevan.plugin.ble.link.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pridevan.plugin.ble.link.gatt.IBGattUtils;
import com.pridevan.plugin.ble.utils.LogPathHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于调试模式下的日志输出打印
 */
public class DebugLogWriter {
    public static final SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Context context;
    private String macAddress;
    private String logDirectory;
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Shared with LogWorkerHandler, which writes to it; rotation in writeLogLine replaces it with
     * the next file.
     */
    File currentFile;
    private LogFileInfo logConfig;
    /**
     * Set by LogWorkerHandler on Start_Service and Stop_Service events, and passed to toLogString
     * as isLong.
     */
    boolean stopped;

    public DebugLogWriter(Context context, String macAddress, DebugProfiles profiles) {
        // The field keeps the MAC as given. Only the local copy is normalized, for file lookup and
        // naming, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
        this.macAddress = macAddress;
        macAddress = macAddress.replace(":", "").toUpperCase();
        this.context = context;
        this.workerThread = new HandlerThread("DebugWorkerHandler");
        this.workerThread.start();
        this.handler = new LogWorkerHandler(this, this.workerThread.getLooper());
        this.logDirectory = LogPathHelper.resolveLogPath(profiles.getFilePath(), "VendorApp/log", context);
        // When nothing is found (null), a new file numbered 1 is created; otherwise the found file
        // is reused and a fresh session header is appended to it.
        this.logConfig = LogFileInfo.findLatestLog(new File(this.logDirectory), macAddress);
        if (logConfig == null) {
            logConfig = new LogFileInfo();
            logConfig.setDeviceMac(macAddress);
            logConfig.setNumber(1);
            logConfig.setVersion(profiles.getAppVersion());
            this.currentFile = new File(logConfig.buildFileName(logDirectory));
            initLogFile(this.currentFile);// 创建新文件
        } else {// 沿用现有文件
            this.currentFile = new File(logConfig.getFilePath());
            writeLogLine(currentFile, "\r\n\r\n");
            writeLogLine(currentFile, "SDK Version:1.3.0-build5-20260917");
            writeLogLine(currentFile, "Start Time:" + defaultDateFormat.format(new Date(System.currentTimeMillis())));
            writeLogLine(currentFile, "------------------------------------");
            writeLogLine(currentFile, getHeaderLine());//写入表头
        }
    }

    public String getMacAddress() {
        return macAddress;
    }

    private void appendToFile(File file, String data) {
        try {
            // Writes nothing unless the file already exists as a regular file and data is
            // non-empty; unlike writeLogLine, it skips the size check.
            if (file == null || !file.isFile() || !file.exists() || null == data || data.length() == 0) {
                return;
            }
            data += "\r\n";
            try (FileWriter fileWriter = new FileWriter(file, true)) {
                fileWriter.write(data);
            }
        } catch (Exception e) {
            // 保持调用不中断
            e.printStackTrace();
        }
    }

    public File getLogFile() {
        return currentFile;
    }

    /**
     * 写入一条开始记录的日志行
     *
     * @param deviceMac
     */
    public void logMessage(String deviceMac) {
        // After release both are null, so the request is silently dropped; arg1 1 selects the
        // start-record branch in LogWorkerHandler.
        if (null != handler && null != workerThread) {
            Message message = handler.obtainMessage();
            message.arg1 = 1;
            message.obj = deviceMac;
            handler.sendMessage(message);
        }
    }

    final String getLogFilePath() {
        // "NULL" is returned when there is no current file or its path cannot be read.
        String logFilePath = "NULL";
        try {
            if (this.currentFile != null && this.currentFile.getAbsolutePath() != null) {
                logFilePath = this.currentFile.getAbsolutePath();
            }
        } catch (Exception e) {
            // 保持兼容性，保证调用不中断
            e.printStackTrace();
        }
        return logFilePath;
    }

    public synchronized void logEvent(ActionEventInfo eventInfo) {
        if (null != handler && null != workerThread) {
            Message message = handler.obtainMessage();
            // arg1 8 selects the single-event branch in LogWorkerHandler, which casts obj back to
            // ActionEventInfo.
            message.arg1 = 8;
            message.obj = eventInfo;
            handler.sendMessage(message);
        }
    }

    /**
     * 获取表头信息
     */
    private String getHeaderLine() {
        StringBuilder header = new StringBuilder();
        header.append("Time");
        header.append("\t");
        header.append("\t");
        header.append("\t");
        header.append("Message");

        return header.toString();
    }

    public void release() {
        try {
            if (null != this.handler) {
                // Quits the worker looper once the messages already due are handled, then nulls
                // both references so that later logMessage and logEvent calls do nothing.
                this.handler.getLooper().quitSafely();
                this.handler = null;
            }
            if (null != this.workerThread) {
                this.workerThread.quitSafely();
                this.workerThread = null;
            }
        } catch (Exception e) {
            // 需要保护调用不受影响
            e.printStackTrace();
        }
    }

    /**
     * 创建新的日志文件，并且写入固定头部信息
     */
    private void initLogFile(File newFile) {
        if (newFile == null) {
            BleLogger.logError("LS-BLE", "failed to create log file with invalid file." + newFile);
            return;
        }
        try {
            // The path is recorded even when the file already exists, but the header is written
            // only for a file created here.
            this.logConfig.setFilePath(newFile.getAbsolutePath());
            if (!newFile.exists()) {
                newFile.createNewFile();

                writeLogLine(newFile, "Test Environment:");
                writeLogLine(newFile, "SDK Version:1.3.0-build5-20260917");
                writeLogLine(newFile, IBGattUtils.getPhoneMessage());
                writeLogLine(newFile, "\r\n\r\n");
                writeLogLine(newFile, "Start Time:" + defaultDateFormat.format(new Date(System.currentTimeMillis())));
                writeLogLine(newFile, "------------------------------------");
                writeLogLine(newFile, getHeaderLine());//写入表头
            }
        } catch (IOException e) {
            // 不影响调用，可以吃掉错误
            e.printStackTrace();
        }
    }

    /**
     * 输出日志行数据
     *
     * @param file
     * @param logLine
     */
    synchronized final void writeLogLine(File file, String logLine) {
        try {
            // A missing or non-file target silently drops the line.
            if (file == null || !file.isFile() || !file.exists()) {
                return;
            }
            if (null == logLine || logLine.length() == 0) {
                return;
            }
            String newLine = logLine + "\r\n";
            // 8388608 is 8 × 1024 × 1024, and the comparison uses the line's character count. On
            // overflow, the number is bumped, the old file gets a continuedIn marker, the new file
            // gets its header and a continuedFrom marker, and only then is the line itself
            // written.
            if (file.length() + logLine.length() > 8388608L) {// 超出大小上限，切换到新文件并在其中写入这一行
                String previousName = file.getName();
                logConfig.setNumber(logConfig.getNumber() + 1);
                currentFile = new File(logConfig.buildFileName(logDirectory));
                appendToFile(file, "#Log.Rotate >> continuedIn=" + currentFile.getName());
                initLogFile(currentFile);
                appendToFile(currentFile, "#Log.Rotate >> continuedFrom=" + previousName);
                appendToFile(currentFile, logLine);
            } else {
                try (FileWriter fileWriter = new FileWriter(file, true)) {
                    fileWriter.write(newLine);
                }
            }
        } catch (Exception e) {
            // 不阻塞调用
            e.printStackTrace();
        }
    }
}
