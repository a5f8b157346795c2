/*
 * Plays the live stream with at most one MediaPlayer, which exists from PLAY until STOP or an
 * error. Whether that player exists is the playing state given to the application and the
 * notification. Unlike PodcastService, STOP releases the player, so the next PLAY reopens the
 * stream from the start.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * The live-stream player. ACTION_PLAYER_PLAY plays the stream at the stream_url setting and
 * ACTION_PLAYER_STOP stops it. It shares the application's media session with AndroidAutoService.
 */
public class StreamService extends AndroidAutoService {
    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // A PLAY while a player already exists changes nothing.
        if ("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY".equals(action) && mediaPlayer == null) {
            play();
        } else if ("com.quarotor.bestoftsm.ACTION_PLAYER_STOP".equals(action)) {
            release();
        }
        // Started with startForegroundService, so every start goes to the foreground.
        publishState();
        return START_NOT_STICKY;
    }

    private void play() {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        mediaPlayer = new MediaPlayer();
        // Starts as soon as loading ends; no pending-stop check is needed, since STOP releases the
        // player.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            release();
            publishState();
            return true;
        });
        try {
            mediaPlayer.setDataSource(getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            release();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void publishState() {
        // Also true while the stream is still loading, since only the player's existence is
        // checked.
        BrandedApplication.getContext().setPlaying(mediaPlayer != null);
        showPlayerNotification(1, "Listen Live", mediaPlayer != null, NotificationPlayerBroadcastReceiver.class);
    }
}
