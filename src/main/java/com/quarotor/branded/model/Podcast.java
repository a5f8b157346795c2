/*
 * Stored podcast episode: podcastURL is what the selected-podcast lookup matches, podcastId
 * becomes its Android Auto media id, and playlistId ties it to a PodcastPlaylist id.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * One podcast episode, stored in Realm and listed under its playlist.
 */
public class Podcast extends RealmObject {
    private String podcastId;
    private String title;
    private String podcastURL;
    private String playlistId;

    public Podcast(String podcastId, String title, String podcastURL, String playlistId) {
        this.podcastId = podcastId;
        this.title = title;
        this.podcastURL = podcastURL;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }
}
