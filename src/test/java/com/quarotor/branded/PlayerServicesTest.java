/*
 * Runs the real player services through Robolectric's ServiceController, with ShadowMediaPlayer
 * simulating the media. It checks the player field, the application's shared state, the media
 * session's playback state and the foreground notification, including that tapping the
 * notification's single action asks for the opposite command.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerServicesTest extends AppTest {
    private static <T extends Service> T start(ServiceController<T> controller, String action) {
        // startCommand(0, 0) calls onStartCommand with this intent, flags 0 and start id 0.
        return controller.withIntent(new Intent("com.quarotor.bestoftsm.ACTION_PLAYER_" + action)).startCommand(0, 0).get();
    }

    private int sessionState() {
        return app.getmSession().getController().getPlaybackState().getState();
    }

    // Checks the notification's one action, then taps it; returns the start that its receiver asked for.
    private String tapNotification(Service service, String label) throws Exception {
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(label, action.title);
        action.actionIntent.send();
        idle(0);
        return started();
    }

    @Test
    public void streamPlaysAndStopsThroughItsNotification() throws Exception {
        // The stream lasts 3600000 ms and takes 500 ms to prepare, so idle(1000) below lets it
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new ShadowMediaPlayer.MediaInfo(3600000, 500));
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();
        StreamService service = start(controller, "PLAY");
        idle(1000);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying() && app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        start(controller, "PLAY");
        // A second PLAY keeps the same player.
        assertEquals(mediaPlayer, ReflectionHelpers.getField(service, "mediaPlayer"));

        // Tapping only records a start request, so the STOP is then delivered by hand.
        assertEquals("StreamService STOP", tapNotification(service, "Stop"));
        start(controller, "STOP");
        assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));
        assertFalse(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        // Stopping the stream leaves the foreground, and the notification's action turns back to
        // Play.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("StreamService PLAY", tapNotification(service, "Play"));
    }

    @Test
    public void podcastPlaysPausesResumesAndJumps() throws Exception {
        // The episode lasts 100000 ms and takes 500 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/p1.mp3"), new ShadowMediaPlayer.MediaInfo(100000, 500));
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();
        PodcastService service = start(controller, "PLAY");
        // PLAY with no podcast selected creates no player.
        assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));

        app.setSelectedPodcastURL("http://localhost/p1.mp3");
        start(controller, "PLAY_REMOTE");
        // 500 ms of preparation, then 10000 ms of playback, so the position reaches the 10000
        // checked below.
        idle(10500);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying() && app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        // The notification carries the episode's title.
        assertEquals("Episode One", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        assertEquals("PodcastService STOP", tapNotification(service, "Stop"));
        start(controller, "STOP");
        // Paused for 5000 ms, during which the position stays at 10000.
        idle(5000);
        assertFalse(mediaPlayer.isPlaying() || app.isPodcastPlaying());
        // A paused podcast is reported to the session as stopped, not paused.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertEquals(10000, mediaPlayer.getCurrentPosition());

        assertEquals("PodcastService PLAY", tapNotification(service, "Play"));
        start(controller, "PLAY");
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(10000, mediaPlayer.getCurrentPosition());
        start(controller, "BACKWARD");
        // 10000 - 30000 is clamped to 0.
        assertEquals(0, mediaPlayer.getCurrentPosition());
        start(controller, "FORWARD");
        start(controller, "FORWARD");
        // 0 + 30000 + 30000 = 60000, which is still inside the 100000 ms episode.
        assertEquals(60000, mediaPlayer.getCurrentPosition());
    }
}
