/*
 * Relays the notification's play and stop broadcasts to PodcastService, but only while the
 * application holds a selected podcast. Without one the broadcast is dropped and nothing is
 * logged. Each relayed command is logged twice: once as a podcast event naming the selected
 * podcast, and once as a player event from the lock screen. The live-stream receiver handles the
 * same action strings, so the receiver class a notification targets decides which service gets
 * them.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    public NotificationPodcastPlayerBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        } else if (intent.getAction().equals("com.quarotor.bestoftsm.BROADCAST_PLAYER_STOP")) {
            // Without a selected podcast the service would have nothing to stop and the analytics
            // calls nothing to name.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent stopIntent = new Intent(context, PodcastService.class);
                stopIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, stopIntent);
                // A stop command is logged as "pause". The third argument is passed as null here.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.bestoftsm.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent startIntent = new Intent(context, PodcastService.class);
                startIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, startIntent);
                // Play is logged both as a "play" podcast event and as an AUDIO_PLAYBACK player
                // event, mirroring the two pause events above.
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
