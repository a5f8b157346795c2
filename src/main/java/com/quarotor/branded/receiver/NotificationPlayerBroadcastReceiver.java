/*
 * Turns the player notification's play and stop broadcasts into play and stop commands for
 * StreamService and logs each as an analytics event from the lock screen. Broadcasts with any
 * other action are ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    public NotificationPlayerBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A call without a context or an intent has nothing to act on, so it returns before
        // reading the action.
        if (context == null || intent == null) {
            return;
        } else if (intent.getAction().equals("com.quarotor.bestoftsm.BROADCAST_PLAYER_STOP")) {
            Intent stopIntent = new Intent(context, StreamService.class);
            stopIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_STOP");
            // ContextCompat uses startForegroundService on platform versions that need it and
            // plain startService on older ones.
            ContextCompat.startForegroundService(context, stopIntent);
            // A stop command is logged as "pause", not "stop".
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause","lock screen",context);
        } else if (intent.getAction().equals("com.quarotor.bestoftsm.BROADCAST_PLAYER_PLAY")) {
            Intent startIntent = new Intent(context, StreamService.class);
            startIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, startIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play","lock screen",context);
        }
    }
}
