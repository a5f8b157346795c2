/*
 * Plays the application's selected podcast according to each start intent's action: PLAY_REMOTE,
 * or PLAY with no player yet, loads it into a new MediaPlayer; PLAY resumes; STOP pauses and keeps
 * the position; BACKWARD and FORWARD seek. playing holds whether playback is wanted and prepared
 * whether the asynchronously loading player is ready. A command that arrives before the player is
 * ready therefore only sets playing, which the prepared listener then obeys. Two static helpers
 * build the Android Auto browse lists from Realm.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * The podcast player. It plays the application's selected podcast, pauses, resumes where it
 * paused and jumps 30 s either way. It shares the application's media session with
 * AndroidAutoService.
 */
public class PodcastService extends AndroidAutoService {
    private static final int JUMP_MS = 30000;
    private MediaPlayer mediaPlayer;
    private String title;
    private boolean prepared;
    private boolean playing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // PLAY_REMOTE always reloads the selected episode, even over one already loaded, while
        // PLAY does so only when there is no player, as after an error released it. With no stored
        // podcast for the selected URL nothing is loaded, but the state is still published.
        if ("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY_REMOTE".equals(action) || ("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY".equals(action) && mediaPlayer == null)) {
            Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
            if (podcast != null) {
                play(podcast);
            }
        } else if ("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY".equals(action)) {
            playing = true;
            // Before preparation, setting playing is enough, because the prepared listener starts
            // playback once loading ends.
            if (prepared) {
                mediaPlayer.start();
            }
        } else if ("com.quarotor.bestoftsm.ACTION_PLAYER_STOP".equals(action)) {
            playing = false;
            // A STOP before preparation keeps the player from starting when it becomes ready.
            if (prepared) {
                mediaPlayer.pause();
            }
        } else if ("com.quarotor.bestoftsm.ACTION_PLAYER_BACKWARD".equals(action)) {
            jump(-JUMP_MS);
        } else if ("com.quarotor.bestoftsm.ACTION_PLAYER_FORWARD".equals(action)) {
            jump(JUMP_MS);
        }
        // Started with startForegroundService, so every start goes to the foreground.
        publishState();
        return START_NOT_STICKY;
    }

    private void play(Podcast podcast) {
        // release() clears playing and prepared, so it must run before playing is set below.
        release();
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        title = podcast.getTitle();
        playing = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            if (playing) {
                player.start();
            }
        });
        // The player stays prepared after completion, so only the flag and the notification
        // change.
        mediaPlayer.setOnCompletionListener(player -> {
            playing = false;
            publishState();
        });
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            release();
            publishState();
            // Returning true marks the error handled, so completion is not reported as well; the
            // next PLAY reloads the episode because mediaPlayer is now null.
            return true;
        });
        try {
            mediaPlayer.setDataSource(podcast.getPodcastURL());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            release();
        }
    }

    // Moves the position within the episode.
    private void jump(int offsetMs) {
        if (prepared) {
            // Clamped to 0..duration. For a 100000 ms episode at 10000 ms, BACKWARD gives max(0,
            // -20000) = 0; at 90000 ms, FORWARD gives min(100000, 120000) = 100000.
            mediaPlayer.seekTo(Math.max(0, Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + offsetMs)));
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playing = false;
    }

    private void publishState() {
        BrandedApplication.getContext().setPodcastPlaying(playing);
        // Notification id 2, where StreamService uses 1; title stays null until an episode has
        // been loaded.
        showPlayerNotification(2, title, playing, NotificationPodcastPlayerBroadcastReceiver.class);
    }

    /**
     * Lists the playlists, in the given order, as browsable items whose media id is the playlist's
     * id. Closes the realm and sends the result.
     */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> allPlayLists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Items keep the order of allPlayLists, so the caller's sort sets the car's order; the
        // realm is closed only after the loop has read from it.
        for (PodcastPlaylist playlist : allPlayLists) {
            mediaItems.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(playlist.getId()).setTitle(playlist.getTitle()).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * Lists the podcasts of the playlist whose id is parentId as playable items whose media id is
     * the podcastId. Closes the realm and sends the result.
     */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // An unknown parentId matches nothing and sends an empty list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(podcast.getPodcastId()).setTitle(podcast.getTitle()).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
