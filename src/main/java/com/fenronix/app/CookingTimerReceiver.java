/*
 * Forwards a due timer's alarm broadcast, with its id and runId extras, to
 * CookingTimerAlarms.deliver.
 */
package com.fenronix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a timer's alarm (see CookingTimerAlarms.alarmIntent) and posts its notification.
 */
public class CookingTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are dropped before any extras are read.
        if (!CookingTimerAlarms.ACTION.equals(intent.getAction())) return;
        CookingTimerAlarms.deliver(
                context,
                intent.getStringExtra("id"),
                intent.getStringExtra("runId")
        );
    }
}
