/*
 * Tests AndroidAutoService as a car would use it. Each test connects a browser, lists children
 * through open, drives the shared media session through dispatch and press, and checks the service
 * starts and analytics events recorded by AppTest's helpers. Requested starts are only recorded,
 * not run, so where a command depends on player state the tests set that state on the application
 * by hand.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The car: a MediaBrowserCompat client of the service that the manifest registers, and the
 * system's session service calling the session as the car's commands arrive.
 */
public class AndroidAutoServiceTest extends AppTest {
    private MediaBrowserCompat browser;

    @Before
    public void connect() {
        browser = new MediaBrowserCompat(app, new ComponentName(app, AndroidAutoService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Lets the connection finish; clearing the recorded starts afterwards means started() sees
        // only the ones the test causes.
        idle(0);
        shadowOf(app).clearStartedServices();
    }

    private static void storePlaylists() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            // Stored out of order, so the sorted listing (l1 Evenings, then l2 Mornings) is not
            // simply insertion order. Together with AppTest's p1, playlist l1 holds p1 and p2, and
            // l2 holds p3.
            realm.copyToRealm(new PodcastPlaylist("l2", "Mornings"));
            realm.copyToRealm(new PodcastPlaylist("l1", "Evenings"));
            realm.copyToRealm(new Podcast("p2", "Episode Two", "http://localhost/p2.mp3", "l1"));
            realm.copyToRealm(new Podcast("p3", "Wake Up", "http://localhost/p3.mp3", "l2"));
        });
    }

    // Opens parentId as the car does; each child is "mediaId title", with "/" when browsable.
    private List<String> open(String parentId) {
        List<String> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                items.forEach(item -> children.add(item.getMediaId() + " " + item.getDescription().getTitle() + (item.isPlayable() ? "" : "/")));
            }
        });
        // Runs the main looper so onChildrenLoaded has filled the list before it is returned.
        idle(0);
        return children;
    }

    private void dispatch(String command, Object... args) {
        // The session's dispatch methods take the caller first, here a RemoteUserInfo named car.
        List<ClassParameter<?>> parameters = new ArrayList<>(List.of(ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("car", 1, 1))));
        for (Object arg : args) {
            // Each argument's runtime class is used as the parameter type, so it must match the
            // declared type exactly, as String, Bundle and Intent do.
            parameters.add(new ClassParameter(arg.getClass(), arg));
        }
        ReflectionHelpers.callInstanceMethod(app.getmSession().getMediaSession(), command, parameters.toArray(new ClassParameter<?>[0]));
        idle(0);
    }

    private void press(int action, int keyCode) {
        dispatch("dispatchMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    @Test
    public void rootListsListenLiveAndPodcastsOnlyWhenPlaylistsAreStored() {
        // AppTest's podcast alone does not bring a Podcasts entry; only stored playlists do.
        assertEquals(List.of("listenLiveMediaId Listen Live"), open(browser.getRoot()));
        browser.unsubscribe(browser.getRoot());
        storePlaylists();
        assertEquals(List.of("listenLiveMediaId Listen Live", "podcastsMediaId Podcasts/"), open(browser.getRoot()));
    }

    @Test
    public void podcastsListsPlaylistsByTitleAndAPlaylistItsPodcasts() {
        storePlaylists();
        assertEquals(List.of("l1 Evenings/", "l2 Mornings/"), open("podcastsMediaId"));
        assertEquals(List.of("p1 Episode One", "p2 Episode Two"), open("l1"));
        assertEquals(List.of(), open("unknown"));
    }

    @Test
    public void playFromMediaIdPlaysTheStreamOrTheStoredPodcast() {
        storePlaylists();
        dispatch("dispatchPlayFromMediaId", "listenLiveMediaId", new Bundle());
        assertEquals("StreamService PLAY", started());
        dispatch("dispatchPlayFromMediaId", "p3", new Bundle());
        assertEquals("Wake Up", app.getSelectedPodcast().getTitle());
        assertEquals("PodcastService PLAY_REMOTE", started());
        dispatch("dispatchPlayFromMediaId", "unknown", new Bundle());
        // An id that is neither the stream nor a stored podcast starts nothing.
        assertNull(started());
    }

    @Test
    public void transportControlsResumeTheCurrentPlayerAndStopOnlyAPlayingOne() {
        dispatch("dispatchPlay");
        assertEquals("StreamService PLAY", started());
        dispatch("dispatchPause");
        dispatch("dispatchStop");
        // With nothing current, play starts the stream; pause and stop then start nothing, since
        // the application does not report the stream as playing.
        assertNull(started());
        // Outside car mode none of these commands logs an event.
        assertEquals("", events());

        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setPodcastPlaying(true);
        dispatch("dispatchPlayFromSearch", "news", new Bundle());
        assertEquals("PodcastService PLAY", started());
        dispatch("dispatchPause");
        assertEquals("PodcastService STOP", started());
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app.setPlaying(true);
        dispatch("dispatchStop");
        assertEquals("StreamService STOP", started());
        // In car mode each command logs a streaming_player event with source android auto,
        // including the commands that drive the podcast player.
        assertEquals("streaming_player Bundle[{action=play, source=android auto}]\nstreaming_player Bundle[{action=pause, source=android auto}]\nstreaming_player Bundle[{action=pause, source=android auto}]", events());
    }

    @Test
    public void customActionsJumpThePodcast() {
        dispatch("dispatchCustomAction", AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, new Bundle());
        // Custom jump actions go to PodcastService even with no current player set.
        assertEquals("PodcastService BACKWARD", started());
        dispatch("dispatchCustomAction", AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, new Bundle());
        assertEquals("PodcastService FORWARD", started());
    }

    @Test
    public void mediaButtonsToggleStopPlayAndPauseOnKeyDownOnly() {
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("StreamService PLAY", started());
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        // Set by hand, as StreamService would on starting, so that the next toggle stops the
        // stream.
        app.setPlaying(true);
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("StreamService STOP", started());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals("StreamService STOP", started());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        // The STOP and PAUSE keys both stop the stream.
        assertEquals("StreamService STOP", started());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("StreamService PLAY", started());
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        // Key releases are ignored.
        assertNull(started());
        // Only two events are expected for the five key-down presses, a play then a pause, both
        // with source lock screen.
        assertEquals("streaming_player Bundle[{action=play, source=lock screen}]\nstreaming_player Bundle[{action=pause, source=lock screen}]", events());
    }
}
