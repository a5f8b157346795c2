/*
 * Exposes the live stream and the stored podcasts to media browser clients such as Android Auto.
 * It turns those clients' transport controls into start intents for StreamService or
 * PodcastService. onCreate sets up a media session that is shared through the application object,
 * reusing one created earlier instead of replacing it. Its callback handles play, pause, stop,
 * search, the two jump actions and media buttons. Browsing starts at a root with a playable live
 * item and, when Realm holds any playlists, a browsable podcasts folder. PodcastService builds the
 * deeper levels, and the application's current player type decides which service a resume or stop
 * reaches.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * Token of the session passed to setSessionToken; browser clients reach the session through
     * it.
     */
    private MediaSessionCompat.Token mSessionToken;
    protected MediaSessionCompat mSession;
    /**
     * Built on the session token; it stays null if building it throws RemoteException.
     */
    protected MediaControllerCompat mController;

    /**
     * The session is set up here so that its token is registered before any client asks for a
     * root.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    /**
     * onLoadChildren treats any parent ID other than ROOT_MEDIA_ID and PODCASTS_MEDIA_ID as a
     * playlist for PodcastService. playAndroidAuto treats any media ID other than
     * LISTEN_LIVE_MEDIA_ID as a podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    /**
     * Custom action names matched in onCustomAction and forwarded to PodcastService as its
     * backward and forward actions.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The application keeps one session. If another component already created it, that session
        // is reused, and the media button receiver and PendingIntent built above go unused.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mbrIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        try {
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }


        // Without these flags the session would not be sent media buttons or transport controls.
        // setActive makes it eligible to receive them.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);
        // A session has one callback, so this replaces any callback set on the shared session
        // earlier.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Every play, pause and stop path logs analytics only when Utility.isCarUiMode returns true.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","android auto",AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause","android auto",AndroidAutoService.this);
            }
        }

        // Stop is handled exactly like pause, including being logged as "pause".
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause","android auto",AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","android auto",AndroidAutoService.this);
            }
        }

        // The search query is ignored; whichever player is current is resumed.
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");

            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","android auto",AndroidAutoService.this);
            }
        }

        // Both jumps always go to PodcastService, whatever the current player. Unknown action
        // names do nothing.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            }
        }

        // Only ACTION_DOWN is handled, so a press that also delivers ACTION_UP acts once.
        // Play/pause chooses between stop and resume by isPlaying and is the only key that is
        // logged, as a lock-screen event. Handled keys return true; any other key or intent
        // returns false.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (null != mSession && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (null != event && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause","lock screen",AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","lock screen",AndroidAutoService.this);
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stopAndroidAuto();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumeAndroidAuto();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            stopAndroidAuto();
                            return true;
                        default:
                            return false;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Every client gets the same root with no extras, whatever its package or UID.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * A Realm is opened on each call. The root branch closes it and sends the result itself. The
     * other two branches hand the open Realm and the result to PodcastService, and this method
     * neither closes the Realm nor sends a result on those paths.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        Realm backgroundThreadRealm = Realm.getDefaultInstance();
        // The playlists are queried and sorted by title on every branch. The root uses them only
        // for the size check, and the podcasts branch passes them on.
        RealmResults<PodcastPlaylist> allPlayLists = backgroundThreadRealm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);
        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder mediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
            mediaDescriptionBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live);
            mediaDescriptionBuilder.setIconBitmap(icon);
            mediaDescriptionBuilder.setTitle("Listen Live");
            mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // With no playlists stored, the root holds only the Listen Live item and there is no
            // podcasts folder to browse.
            if (allPlayLists.size() > 0) {
                MediaDescriptionCompat.Builder podcastsDescriptionBuilder = new MediaDescriptionCompat.Builder();
                podcastsDescriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);
                Bitmap podcastsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts);
                podcastsDescriptionBuilder.setIconBitmap(podcastsIcon);
                podcastsDescriptionBuilder.setTitle("Podcasts");
                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // Closing before sendResult is possible because the items hold constants and decoded
            // resources, not Realm objects.
            backgroundThreadRealm.close();
            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, backgroundThreadRealm, allPlayLists, mediaItems, this);
        } else {
            PodcastService.generateAndroidAutoPodcastItems(result, backgroundThreadRealm, parentId, mediaItems, this);
        }
    }

    /**
     * A live ID starts the stream. Any other ID is looked up as a podcastId and, if found, its URL
     * becomes the selected one. PodcastService is started only if the application then reports a
     * selected podcast, so an unknown ID plays nothing.
     */
    private void playAndroidAuto(String mediaId) {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, intent);
        } else {
            Realm backgroundThreadRealm = Realm.getDefaultInstance();
            Podcast selectedPodcast = backgroundThreadRealm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (selectedPodcast != null) {
                BrandedApplication.getContext().setSelectedPodcastURL(selectedPodcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");

                    Intent podcastIntent = new Intent(this, PodcastService.class);
                    podcastIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, podcastIntent);
                }
            }
            // The URL was read while the managed Podcast was still valid; Realm objects can't be
            // read after their Realm is closed.
            backgroundThreadRealm.close();
        }
    }

    /**
     * Only PODCASTS goes to PodcastService; every other player type resumes the live stream.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent podcastIntent = new Intent(this, PodcastService.class);
            podcastIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, podcastIntent);
        } else {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * A stop is sent only to the current player, and only if it is playing. For example, a current
     * player of PODCASTS with the podcast already paused sends nothing.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent podcastIntent = new Intent(this, PodcastService.class);
            podcastIntent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, podcastIntent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
          Intent  intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.bestoftsm.ACTION_PLAYER_STOP");

            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Receiver named as the session's media button component. It reads the key event and prints
     * its action, but changes no playback. abortBroadcast keeps an ordered media button broadcast
     * from reaching lower-priority receivers.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        /**
         * Holds the key event from the most recent broadcast.
         */
        private KeyEvent event;

        public MediaButtonIntentReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
                return;
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception ignored) {

            }
            abortBroadcast();
        }
    }

    /**
     * Position is always 0 and speed 1. While playing only STOP is advertised, and while stopped
     * only PLAY, so clients offer the single action that changes the state.
     */
    protected void toggleMediaPlaybackState(boolean play) {

        PlaybackStateCompat state;
        if (play) {

            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1).build();
        } else {

            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1).build();
        }
        mSession.setPlaybackState(state);
    }

    /**
     * Keeps a started player in the foreground with a notification of what it plays, and publishes
     * its state on the session. The notification's one action, Stop while playing and Play while
     * stopped, is broadcast to the player's receiver. Once stopped, the player leaves the
     * foreground and the notification stays.
     */
    protected void showPlayerNotification(int id, String title, boolean playing, Class<? extends BroadcastReceiver> receiver) {
        toggleMediaPlaybackState(playing);
        // The channel ID and name come from the runtime class's simple name, so each class calling
        // this gets its own channel. Creating an existing channel again only updates it.
        String channel = getClass().getSimpleName();
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(channel, NotificationManagerCompat.IMPORTANCE_LOW).setName(channel).build());
        // An explicit intent to the given receiver class; its action is the opposite of the
        // current state.
        Intent tapIntent = new Intent(this, receiver).setAction(playing ? "com.quarotor.bestoftsm.BROADCAST_PLAYER_STOP" : "com.quarotor.bestoftsm.BROADCAST_PLAYER_PLAY");
        // startForeground is called even when not playing, so a foreground-started service meets
        // its obligation before stopForeground below.
        startForeground(id, new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(title)
                .addAction(0, playing ? "Stop" : "Play", PendingIntent.getBroadcast(this, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE))
                .build());
        if (!playing) {
            // DETACH leaves the notification showing after the service leaves the foreground, no
            // longer tied to the service's lifetime.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }
}
