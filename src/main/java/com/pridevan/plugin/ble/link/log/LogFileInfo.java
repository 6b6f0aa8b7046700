/*
 * Describes one log file using fields parsed from its name, which has the form
 * "<device>-<yyyyMMdd>_<version>(<number>).txt", and builds new names in the same form. The static
 * helpers list the matching files in a directory through LogFileFilter, wrap each file in a
 * LogFileInfo, and then either pick today's highest-numbered file for a device or collect files
 * older than a day limit. A date is kept as its eight-digit yyyyMMdd text read as a long, so
 * numeric order matches calendar order.
 */
package com.pridevan.plugin.ble.link.log;

import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFileInfo {
   private String filePath;
   private String deviceMac;
   private long date;
   private String version;
   private int number;
   public static final String FILE_NAME_END_FORMAT = ".txt";
   public static final String FILE_NAME_FORMAT = "%s-%s_%s(%s).txt";
   /**
    * Matches any name with a "-", then eight digits, then "_", ending in ".txt". The version and
    * number parts are not checked here.
    */
   public static final String FILE_NAME_PATTERN = "^.+-\\d{8}_.+\\.txt$";
   public static final String FILE_NAME_MORE_PATTERN = "\\(\\d+\\).txt";
   /**
    * Produces the eight-digit day text that is written into names and also compared as a number.
    */
   public static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");

   /**
    * These defaults stay in place for any field that cannot be parsed, and for a file that is
    * missing or is not a regular file. In the missing-file case the path stays null.
    */
   public LogFileInfo() {
      this.deviceMac = "FFFFFFFFFFFF";
      this.version = "000";
      this.number = 1;
   }

   /**
    * A name without a "(n)" suffix parses to 0, and that is raised to 1, so the number is never
    * below 1. The device field becomes null if the "-dddddddd_" part is absent.
    */
   public LogFileInfo(File file) {
      this();
      if(file != null && file.isFile() && file.exists()) {
         this.filePath = file.getAbsolutePath();
         String name = file.getName();
         this.deviceMac = this.parseDeviceMac(name);
         this.date = this.parseDate(name);
         this.number = this.parseNumber(name);
         if(this.number <= 0) {
            this.number = 1;
         }

         String version = this.parseVersion(name);
         if(version != null && version.length() > 0) {
            this.version = version;
         }
      }

   }

   private long parseDate(String name) {
      long result = 0L;

      try {
         Pattern pattern = Pattern.compile("-(\\d{8})_");
         Matcher matcher = pattern.matcher(name);
         if(matcher != null && matcher.find()) {
            result = Long.parseLong(matcher.group(1));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * For a name ending in "_v(3).txt", find returns "(3).txt" and the text between the brackets
    * gives 3. With no match the result is 0.
    */
   private int parseNumber(String name) {
      int result = 0;

      try {
         Pattern pattern = Pattern.compile(FILE_NAME_MORE_PATTERN);
         Matcher matcher = pattern.matcher(name);
         if(matcher.find()) {
            name = matcher.group();
            result = Integer.parseInt(name.substring(name.indexOf("(") + 1, name.indexOf(")")));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   private String parseVersion(String name) {
      try {
         // The lazy group stops before an optional "(n)" suffix, so "_v2(4).txt" gives "v2" and
         // "_v2.txt" also gives "v2".
         Pattern pattern = Pattern.compile("^.+-\\d{8}_(.+?)(?:\\(\\d+\\))?\\.txt$");
         Matcher matcher = pattern.matcher(name);
         if(matcher.matches()) {
            return matcher.group(1);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   public String getDeviceMac() {
      return this.deviceMac;
   }

   public String getFilePath() {
      return this.filePath;
   }

   public int getNumber() {
      return this.number;
   }

   public void setDeviceMac(String deviceMac) {
      this.deviceMac = deviceMac;
   }

   public void setFilePath(String filePath) {
      this.filePath = filePath;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   @Override
   public String toString() {
      return "LogFileInfo [filePath=" + this.filePath + ", deviceMac=" + this.deviceMac + ", date=" + this.date + ", version=" + this.version + ", number=" + this.number + "]";
   }

   static boolean isLogFileName(String name) {
      Pattern pattern = Pattern.compile(FILE_NAME_PATTERN);
      Matcher matcher = pattern.matcher(name);
      return matcher.matches();
   }

   private String parseDeviceMac(String name) {
      String result = null;

      try {
         // The greedy group backtracks to the last "-dddddddd_" in the name, so a device part that
         // itself contains dashes is kept whole.
         Pattern pattern = Pattern.compile("^(.+)-\\d{8}_");
         Matcher matcher = pattern.matcher(name);
         if(matcher != null && matcher.find()) {
            result = matcher.group(1);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   public long getDate() {
      return this.date;
   }

   /**
    * Always uses the current day, not the parsed date. For example, device "AABB", version "000"
    * and number 2 give "<path>/AABB-<today>_000(2).txt".
    */
   public String buildFileName(String path) {
      Object[] fmt = new Object[4];
      Date now = new Date(System.currentTimeMillis());
      String today = fileDateFormat.format(now);
      fmt[0] = this.deviceMac;
      fmt[1] = today;
      fmt[2] = this.version;
      fmt[3] = this.number;
      String fileName = String.format(FILE_NAME_FORMAT, fmt);
      return path + File.separator + fileName;
   }

   public void setNumber(int number) {
      this.number = number;
   }

   /**
    * Only files dated today whose device matches ignoring case are considered. Because the
    * comparison is >=, a tie in number goes to the later file in listing order. The result is null
    * for an empty id, an empty or missing directory, no match, or any exception.
    */
   public static LogFileInfo findLatestLog(File directory, String deviceId) {
      LogFileInfo latest = null;

      try {
         List fileList = listLogFiles(directory);
         if(fileList != null && fileList.size() != 0) {
            if(!TextUtils.isEmpty(deviceId)) {
               Date now = new Date(System.currentTimeMillis());
               long today = Long.parseLong(fileDateFormat.format(now));
               Iterator iterator = fileList.iterator();

               while(iterator.hasNext()) {
                  LogFileInfo info = (LogFileInfo)iterator.next();
                  if(today == info.getDate() && deviceId.equalsIgnoreCase(info.getDeviceMac()) && (latest == null || info.getNumber() >= latest.getNumber())) {
                     latest = info;
                  }
               }

               return latest;
            }

            return null;
         }

         return null;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static List listExpiredFiles(File directory, int days) {
      try {
         List logFiles = listLogFiles(directory);
         if (logFiles != null && logFiles.size() != 0) {
            // The day count is widened to long before the multiplication, so 7 gives 604800000 ms.
            // The limit is the local calendar day that many days back, and files dated on that day
            // are included.
            Date limitDate = new Date(System.currentTimeMillis() - days * 86400000L);
            long limit = Long.parseLong(fileDateFormat.format(limitDate));
            ArrayList expiredFiles = new ArrayList();
            Iterator iterator = logFiles.iterator();

            while (iterator.hasNext()) {
               LogFileInfo info = (LogFileInfo) iterator.next();
               if (info.getDate() <= limit && info.getFilePath() != null) {
                  expiredFiles.add(new File(info.getFilePath()));
               }
            }
            return expiredFiles;

         }else{
            return null;
         }
      }catch (Exception e) {

         e.printStackTrace();
         return null;

      }

   }

   /**
    * Returns null rather than an empty list when the directory is absent, listing fails, or no
    * file passes the filter. Callers therefore check for both null and size 0.
    */
   private static List listLogFiles(File directory) {

      if(directory != null && directory.exists() && directory.isDirectory()) {
         File[] files;
         try {
            LogFileFilter filter = new LogFileFilter();
            files = directory.listFiles(filter);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

         ArrayList infos = null;
         if(files != null && files.length > 0) {
            infos = new ArrayList();
            for (File file : files) {
               infos.add(new LogFileInfo(file));
            }
         }
         return infos;

      } else {
         return null;
      }


   }
}
