/*
 * Sends setting messages to devices and routes the device's push callbacks back to the
 * OnSettingListener registered under each message key. sendPush registers the listener and calls
 * device.pushMessage with this object as the callback. Progress, state and response callbacks look
 * the listener up and leave it registered. The result callback removes it, so each listener gets
 * exactly one success or failure. initController must run first: until then the listener map is
 * null, registration is skipped and every callback finds no listener.
 */
package com.pridevan.plugin.ble.device.logic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.pridevan.plugin.ble.OnSettingListener;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.device.logic.push.PushMessage;
import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.gatt.GattPushCallback;
import com.pridevan.plugin.ble.link.log.BaseDevicePlugin;
import com.pridevan.plugin.ble.link.log.LogInfo;
import com.pridevan.plugin.ble.link.log.LogType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SettingPushController extends BaseDevicePlugin implements GattPushCallback
{
    private static SettingPushController instance;
    private boolean initialized;
    private Context context;
    private Map<String, OnSettingListener> listeners;
    private Map pushMap;
    private HandlerThread handlerThread;
    private Handler handler;
    private int messageCount;
    private String defaultText;
    final int retryLimit;
    final int maxRetries;
    final int resultCode;
    final int timeoutCode;
    final long timeoutMillis;
    final int defaultCount;

    /**
     * These fixed values are set only here; a new instance starts uninitialised.
     */
    private SettingPushController()
    {
        retryLimit = 1;
        maxRetries = 8;
        resultCode = 6;
        timeoutCode = 7;
        timeoutMillis = 6000L;
        defaultCount = 1;
        defaultText = "未知";
        initialized = false;
    }

    /**
     * Synchronized lazy creation keeps a single instance across threads.
     */
    public static synchronized SettingPushController getInstance()
    {
        if(instance == null)
        {
            instance = new SettingPushController();
        }
        return instance;
    }

    public void shutdown()
    {
    }

    public void initController(Context context)
    {
        // Later calls return at once, so the first context, maps and thread are kept.
        if(initialized)
        {
            return;
        }
        initialized = true;
        this.context = context;
        // ConcurrentSkipListMap rejects null keys, which is why every lookup checks msgKey for null
        // first.
        listeners = new ConcurrentSkipListMap<>();
        pushMap = new HashMap();
        handlerThread = new HandlerThread("PushHandler");
        handlerThread.start();
        // getLooper is called after start so the handler is bound to the running thread's looper.
        handler = new PushMessageHandler(this,handlerThread.getLooper());
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        messageCount = 0;
    }

    public void reset()
    {
    }

    @Override
    public void onFilePushProgressChanged(String broadCastID, String msgKey, int progress)
    {
        // A progress update with no registered listener is only logged as a warning.
        OnSettingListener listener = getListener(msgKey);
        if (listener != null)
        {
            listener.onProgressUpdate(broadCastID, progress);
        }
        else
        {
            LogInfo logInfo = getGeneralLogInfo(broadCastID,"failed to callback onUpgradeProgress,no listener=" + msgKey
                    + "; value=" + progress, LogType.Warning_Message,null,true);
            printLogMessage(logInfo);
        }
    }

    @Override
    public void onFilePushStateChanged(String broadCastID, String msgKey, int cmdType, int state)
    {
        OnSettingListener listener = getListener(msgKey);
        if (listener != null)
        {
            listener.onStateChanged(broadCastID, cmdType, state);
        }
        else
        {
            LogInfo logInfo = getGeneralLogInfo(broadCastID,"failed to callback statChanged,no listener=" + msgKey
                    + "; status=" + cmdType, LogType.Warning_Message,null,true);
            printLogMessage(logInfo);
        }
    }

    @Override
    public void onSettingPushResponse(String broadCastID, String msgKey, Object result)
    {
        // Null results are ignored and non-String results are only logged. A String is passed to
        // the listener, which stays registered for later callbacks.
        if(result!=null)
        {
            if(!(result instanceof String))
            {
                LogInfo logInfo = getGeneralLogInfo(broadCastID,"undefined setting push response."
                        + result.toString(), LogType.Warning_Message,null,true);
                printLogMessage(logInfo);
            }
            else
            {
                OnSettingListener listener = getListener(msgKey);
                if (listener != null)
                {
                    listener.onDataUpdate(result);
                }
            }
        }
    }

    @Override
    public void onSettingPushResults(String broadCastID, String msgKey, boolean success, BTErrorCode errorCode)
    {
        // errorCode must be non-null, since getCode is called whether or not the push succeeded.
        notifyPushResult(broadCastID,msgKey,errorCode.getCode(),success);
    }

    private OnSettingListener getListener(String msgKey)
    {
        // A null key returns null here, which avoids the skip-list map rejecting null keys.
        if(msgKey != null && listeners != null && listeners.containsKey(msgKey))
        {
            return listeners.get(msgKey);
        }
        else
        {
            return null;
        }
    }

    private void registerListener(String msgKey, OnSettingListener listener)
    {
        if(listener != null && msgKey != null && listeners != null)
        {
            // A new listener under an existing key replaces the earlier one, so only the latest
            // sender for that key is told of results.
            if(listeners.containsKey(msgKey))
            {
                listeners.remove(msgKey);
            }
            listeners.put(msgKey, listener);
        }
    }

    public OnSettingListener removeListener(String msgKey)
    {
        // Returns the removed listener, or null when the key is null, unknown or the map is
        // missing.
        if(msgKey != null && listeners != null && listeners.containsKey(msgKey))
        {
            return listeners.remove(msgKey);
        }
        return null;
    }

    private void notifyPushResult(String broadCastID, String msgKey, int code, boolean result)
    {
        // Removing before calling back means a second result for the same key finds no listener
        // and is only logged.
        OnSettingListener listener = removeListener(msgKey);
        if(listener != null)
        {
            LogInfo logInfo = getGeneralLogInfo(broadCastID,"onPushSettingResp=" + result + "["
                    + code + "], msgKey=" + msgKey,LogType.Callback_Msg, null, true);
            printLogMessage(logInfo);
            if (result)
            {
                listener.onSuccess(broadCastID);
            }
            else
            {
                listener.onFailure(code);
            }
        }
        else
        {
            // The log lists the keys still registered, to show which pushes are waiting when a
            // result arrives for an unknown key.
            String listenerMsgText = (listeners == null || listeners.keySet() == null)?"null":listeners.keySet().toString();
            String msg = "failed to callback push results=" + msgKey + ", no listener="
                    + listenerMsgText + ", code=" + code;
            LogInfo logInfo = getSuperLogInfo(broadCastID,msg, LogType.Callback_Msg,null,false);
            printLogMessage(logInfo);
        }
    }

    public void sendPush(DeviceConnection device, String broadcastID, PushMessage msg,OnSettingListener listener)
    {
        // With a null device or message, the listener, if any, gets ParameterError and nothing is
        // registered or sent.
        if(device == null || msg == null)
        {
            if(listener != null)
            {
                listener.onFailure(BTErrorCode.ParameterError.getCode());
            }
            LogInfo logInfo = getSuperLogInfo(broadcastID,"failed to send push msg,parameter error.",LogType.Warning_Message, null, false);
            printLogMessage(logInfo);
            return;
        }
        // Registering before pushMessage lets callbacks that arrive during that call find the
        // listener; a null message key leaves the listener unregistered.
        registerListener(msg.getMsgKey(), listener);
        device.pushMessage(msg, this);
    }

}
