/*
 * Keeps one DebugLogWriter for each device, keyed by the result of IBGattUtils.formatMapKey with
 * its colons removed, and routes log events to those writers. A single permission flag in
 * DebugProfiles gates the work: most public methods do nothing while it is off. Until init runs,
 * the worker map and handler are null, so creating writers and logging have no effect. init also
 * sets the log directory, which deletes expired files. log makes sure a writer exists for the
 * device and for the "FFFFFFFFFFFF" key, then posts a LogActionTask to the handler thread, which
 * hands the event back to the package-private dispatch methods.
 */
package com.pridevan.plugin.ble.link.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.link.gatt.IBGattUtils;
import com.pridevan.plugin.ble.utils.LogPathHelper;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class BleLogManager {
   /**
    * Created on first use by the synchronized getInstance and shared by every caller after that.
    */
   private static BleLogManager instance;
   private Context context;
   /**
    * After init this is a ConcurrentSkipListMap, so the unsynchronized flushWorkers and
    * dispatchEvent can iterate it while other threads add or remove writers.
    */
   private Map<String, DebugLogWriter> workers;
   private DebugProfiles profiles;
   private HandlerThread handlerThread;
   private Handler handler;

   /**
    * Permission starts off and the file path starts null, so nothing is written until init or
    * setDebugEnabled turns permission on.
    */
   private BleLogManager() {
      this.profiles = new DebugProfiles(false);
      this.profiles.setFilePath(null);
   }

   public synchronized void removeWorker(String mac) {
      if(this.profiles != null && this.profiles.getSdkPermission()) {
         mac = IBGattUtils.formatMapKey(mac).replace(":", "");
         // The same stripped key is used by createWorker and createWorkers. The writer is
         // released before its entry is removed.
         if(mac != null && this.workers != null && this.workers.containsKey(mac)) {
            DebugLogWriter writer = this.workers.get(mac);
            writer.release();
            this.workers.remove(mac);
         }

      }
   }

   /**
    * Each writer logs its own address as a plain message. The map's iterator tolerates concurrent
    * changes, so a writer added or removed mid-loop may or may not be visited.
    */
   public void flushWorkers() {
      if(this.profiles != null && this.profiles.getSdkPermission()) {
         if(this.workers != null && this.workers.size() != 0) {
            Iterator<Map.Entry<String, DebugLogWriter>> iterator = this.workers.entrySet().iterator();

            while(iterator.hasNext()) {
               Map.Entry<String, DebugLogWriter> entry = iterator.next();
               DebugLogWriter writer = entry.getValue();
               writer.logMessage(writer.getMacAddress());
            }

         }
      }
   }

   public static synchronized BleLogManager getInstance() {
      if(instance == null) {
         instance = new BleLogManager();
      }

      return instance;
   }

   /**
    * Each call replaces the worker map and starts another handler thread. Permission is set before
    * configureLogPath because that method returns early when permission is off, so init(context,
    * false) leaves the file path null.
    */
   public synchronized void init(Context context, boolean enabled) {
      this.workers = new ConcurrentSkipListMap<>();
      this.context = context;
      this.handlerThread = new HandlerThread("ReportCentreThread");
      this.handlerThread.start();
      this.handler = new Handler(this.handlerThread.getLooper());
      this.profiles.setSdkPermission(enabled);
      String appVersion = IBGattUtils.getAppVersionCode(context);
      this.profiles.setAppVersion(appVersion);
      this.configureLogPath("AcmeHealth/log", null, appVersion);
   }

   /**
    * Returns null both when permission is off and when the map is empty, so a null result does not
    * tell the caller which case applied.
    */
   public DebugLogWriter getWorker(String mac) {
      DebugLogWriter writer = null;
      if(this.profiles != null && this.profiles.getSdkPermission()) {
         if(this.workers != null && this.workers.size() != 0) {
            mac = IBGattUtils.formatMapKey(mac).replace(":", "");
            if(mac != null && this.workers.containsKey(mac)) {
               writer = this.workers.get(mac);
            }

            return writer;
         }
      }

      return null;
   }

   /**
    * Addresses that already have a writer are skipped. A new writer's first entry is a
    * Measure_Devices event that carries the address as given, colons included. The loop stops at
    * the first null key, so any addresses after it get no writer.
    */
   public void createWorkers(Set<String> macs) {
      if(this.profiles != null && this.profiles.getSdkPermission()) {
         if(macs != null && macs.size() != 0) {
            Iterator<String> iterator = macs.iterator();

            while(iterator.hasNext()) {
               String mac = iterator.next();
               String key = IBGattUtils.formatMapKey(mac).replace(":", "");
               if(key == null) {
                  break;
               }

               if(this.workers != null && !this.workers.containsKey(key)) {
                  DebugLogWriter writer = new DebugLogWriter(this.context, key, this.profiles);
                  BleLogger.logError("LS-BLE", "save debug log worker:" + key + "; obj=" + writer);
                  this.workers.put(key, writer);
                  ActionEventInfo event = new ActionEventInfo(LogType.Measure_Devices, true, mac, null);
                  writer.logEvent(event);
               }
            }

         }
      }
   }

   /**
    * The getWorker check alone cannot prevent duplicates, because it returns null when the map is
    * empty. The containsKey test below is what keeps one writer per key.
    */
   public void createWorker(String mac) {
      DebugLogWriter existing = this.getWorker(mac);
      if(existing == null && this.profiles != null && this.profiles.getSdkPermission()) {
         mac = IBGattUtils.formatMapKey(mac).replace(":", "");
         if(mac != null && this.workers != null && !this.workers.containsKey(mac)) {
            BleLogger.logError("LS-BLE", "create debug log worker  >> " + mac);
            DebugLogWriter writer = new DebugLogWriter(this.context, mac, this.profiles);
            this.workers.put(mac, writer);
            writer.logMessage(mac);
         }
      }

   }

   /**
    * The user name and app version replace the stored values only when they are non-empty. Any
    * exception, including one from listing or deleting files, is caught and logged, so init never
    * fails because of this step.
    */
   public synchronized void configureLogPath(String filePath, String userName, String appVersion) {
      try {
         if(!this.profiles.getSdkPermission()) {
            BleLogger.logError("LS-BLE", "faield to create log file path:" + filePath + "; no permission=" + this.profiles.getSdkPermission());
            return;
         }

         if(userName != null && userName.length() > 0) {
            this.profiles.setUserName(userName);
         }

         if(appVersion != null && appVersion.length() > 0) {
            this.profiles.setAppVersion(appVersion);
         }

         BleLogger.logError("LS-BLE", "set custom log file path >> " + filePath + "; appversion:" + appVersion);
         // Falls back to "AcmeHealth/log" as the default directory name. The resolved path is
         // stored before cleanup runs, so writers pick it up even if the deletion fails.
         String logPath = LogPathHelper.resolveLogPath(filePath, "AcmeHealth/log", this.context);
         this.profiles.setFilePath(logPath);
         // Files whose name date is on or before the day seven days back are deleted. A name whose
         // date cannot be parsed yields 0, which also counts as expired.
         List expiredFiles = LogFileInfo.listExpiredFiles(new File(logPath), 7);
         if(expiredFiles != null && expiredFiles.size() > 0) {
            Iterator iterator = expiredFiles.iterator();

            while(iterator.hasNext()) {
               File file = (File)iterator.next();
               BleLogger.logError("LS-BLE", "delete log file >> " + file.getAbsolutePath());
               file.delete();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         BleLogger.logError("LS-BLE", "faield to delete file,has exception >>" + e.toString());
      }
   }

   /**
    * Events are queued only when action reports are enabled and init has created the handler. The
    * writer for "FFFFFFFFFFFF" is always ensured, which gives events without a device a place to
    * be written.
    */
   public synchronized void log(String mac, LogType type, boolean success, String message, String extra) {
      if(this.profiles != null && this.profiles.getSdkPermission()) {
         if(this.profiles.isSaveActionReport() && this.handler != null) {
            if(!TextUtils.isEmpty(mac) && this.getWorker(mac) == null) {
               this.createWorker(mac);
            }

            if(this.getWorker("FFFFFFFFFFFF") == null) {
               this.createWorker("FFFFFFFFFFFF");
            }

            ActionEventInfo event = new ActionEventInfo(type, success, message, extra);
            event.setTag(mac);
            // The task runs later on the handler thread, outside this lock, and calls back into
            // this manager.
            this.handler.post(new LogActionTask(this, type, mac, event));
         }

      }
   }

   /**
    * Runs on the handler thread. An event for an unknown key is dropped. Scan_Caching and
    * Reset_Protocol events are written only while GattManager reports no pending connection for
    * the key, and every other type is written straight away. Exceptions are printed and swallowed
    * so the handler thread keeps running.
    */
   final void dispatchDeviceEvent(String mac, ActionEventInfo event) {
      try {
         if(this.workers == null || this.workers.size() == 0 || event == null) {
            return;
         }

         LogType type = event.getEventType();
         mac = IBGattUtils.formatMapKey(mac).replace(":", "");
         if(mac != null && this.workers.get(mac) != null && this.workers.get(mac) instanceof DebugLogWriter) {
            DebugLogWriter writer = this.workers.get(mac);
            if(LogType.Scan_Caching != type && LogType.Reset_Protocol != type) {
               writer.logEvent(event);
               return;
            }

            if(!GattManager.getInstance().hasPendingGatt(mac)) {
               writer.logEvent(event);
               return;
            }
         }

         return;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * If the key names an existing writer, only that writer gets the event. A null address or an
    * unknown key instead sends the event to every writer, but writers whose key has a pending
    * connection skip the five scan types (Start_Scan, Stop_Scan, Scan_Message, Scan_Results,
    * Scan_Timeout).
    */
   void dispatchEvent(String mac, ActionEventInfo event) {
      if(event != null) {
         try {
            String key;
            if(mac != null) {
               key = IBGattUtils.formatMapKey(mac).replace(":", "");
            } else {
               key = null;
            }

            if(key != null && this.workers.get(key) != null && this.workers.get(key) instanceof DebugLogWriter) {
               this.workers.get(key).logEvent(event);
            } else {
               Iterator<Map.Entry<String, DebugLogWriter>> iterator = this.workers.entrySet().iterator();

               while(iterator.hasNext()) {
                  Map.Entry<String, DebugLogWriter> entry = iterator.next();
                  DebugLogWriter writer = entry.getValue();
                  if(writer != null) {
                     String workerKey = entry.getKey();
                     LogType type = event.getEventType();
                     if(GattManager.getInstance().hasPendingGatt(workerKey)) {
                        if(LogType.Stop_Scan != type && LogType.Start_Scan != type && LogType.Scan_Message != type && LogType.Scan_Results != type && LogType.Scan_Timeout != type) {
                           writer.logEvent(event);
                        }
                     } else {
                        writer.logEvent(event);
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Returns true when the type is in any of the three listed groups and false for every other
    * type. Each nested condition only narrows which types reach the final false.
    */
   boolean isGlobalEvent(LogType type) {
      boolean result;
      if(LogType.Start_Service != type && LogType.Stop_Service != type && LogType.Stop_Scan != type && LogType.Start_Scan != type && LogType.Close_Bluetooth != type && LogType.Enable_Bluetooth != type && LogType.Call_State_Changed != type && LogType.App_Message != type && LogType.Stop_SDK != type && LogType.Start_SDK != type && LogType.Warning_Message != type && LogType.Upgrade_Message != type && LogType.Broadcast_Message != type && LogType.Scan_Results != type && LogType.Restart_Service != type) {
         if(LogType.Bluetooth_Status != type && LogType.Scan_Message != type && LogType.Restart_Bluetooth != type && LogType.Ble_Event_Change != type && LogType.Bluetooth_Status != type && LogType.Update_Event != type && LogType.Set_Measure_Device != type && LogType.Add_Device != type && LogType.Program_Exception != type && LogType.Add_Action != type && LogType.Connect_Failure != type && LogType.Message_Remind != type && LogType.Check_Permission != type && LogType.Scan_Timeout != type && LogType.Release_Resources != type && LogType.Update_Gps_Status != type && LogType.Notification_Service != type && LogType.Access_Service != type && LogType.Device_Filter != type && LogType.Operating_Msg != type && LogType.Close_Gatt != type && LogType.Close_Gatt_Request != type) {
            if(LogType.Cancel_Connection != type && LogType.Callback_Msg != type && LogType.Check_Connected != type && LogType.Player_Service != type && LogType.Measure_Devices != type) {
               return false;
            }
         }

         result = true;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * Only flips the permission flag; it sets no file path and creates no map or handler, so
    * turning it on before init still writes nothing.
    */
   public void setDebugEnabled(boolean enabled) {
      if(this.profiles != null) {
         this.profiles.setSdkPermission(enabled);
      } else {
         this.profiles = new DebugProfiles(false);
         this.profiles.setSdkPermission(enabled);
      }

   }
}
