/*
 * Handler bound to a given Looper that keeps a reference to its SettingPushController owner; its
 * handleMessage does nothing with the messages it receives.
 */
package com.pridevan.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PushMessageHandler  extends Handler
{
    final SettingPushController owner;

    public PushMessageHandler(SettingPushController owner, Looper looper)
    {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg)
    {

    }

}
