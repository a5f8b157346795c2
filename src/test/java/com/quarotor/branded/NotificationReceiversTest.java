/*
 * Tests the two notification receivers by sending each BROADCAST_PLAYER_ action straight to one of
 * them, then checking which service start it requested and which analytics events it logged.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Test;

public class NotificationReceiversTest extends AppTest {
    private String tap(Class<?> receiver, String action) {
        // setClass makes the broadcast explicit, so only that receiver gets it, and idle(0) runs
        // its onReceive.
        app.sendBroadcast(new Intent("com.quarotor.bestoftsm.BROADCAST_PLAYER_" + action).setClass(app, receiver));
        idle(0);
        return started();
    }

    @Test
    public void streamPlayAndStopStartStreamServiceAndLogLockScreen() {
        assertEquals("StreamService PLAY", tap(NotificationPlayerBroadcastReceiver.class, "PLAY"));
        assertEquals("StreamService STOP", tap(NotificationPlayerBroadcastReceiver.class, "STOP"));
        // Stream taps log streaming_player events with source lock screen.
        assertEquals("streaming_player Bundle[{action=play, source=lock screen}]\nstreaming_player Bundle[{action=pause, source=lock screen}]", events());
    }

    @Test
    public void podcastPlayAndStopActOnlyWithASelectedPodcast() {
        // With no podcast selected, neither action starts anything or logs anything.
        assertNull(tap(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY"));
        assertNull(tap(NotificationPodcastPlayerBroadcastReceiver.class, "STOP"));
        assertEquals("", events());

        app.setSelectedPodcastURL("http://localhost/p1.mp3");
        assertEquals("PodcastService PLAY", tap(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY"));
        assertEquals("PodcastService STOP", tap(NotificationPodcastPlayerBroadcastReceiver.class, "STOP"));
        // Each podcast tap logs two events: podcast without a source, then podcast_player with
        // source lock screen.
        assertEquals("podcast Bundle[{action=play, podcast=Episode One}]\npodcast_player Bundle[{source=lock screen, podcast=Episode One, event=AUDIO_PLAYBACK}]\n"
                + "podcast Bundle[{action=pause, podcast=Episode One}]\npodcast_player Bundle[{source=lock screen, podcast=Episode One, event=AUDIO_PAUSE}]", events());
    }
}
