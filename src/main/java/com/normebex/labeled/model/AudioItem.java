/*
 * Plain data holder for one audio track, filled through setters: id, title, artist, album,
 * duration, album id, auto-labeling state and assigned label ids.
 */
package com.normebex.labeled.model;

public class AudioItem implements Item {
    private int id;
    private int duration;
    private String title;
    private String artist;
    private String album;
    private int autoLabelingState;
    /**
     * MainActivity appends this id to the album-art content URI to load its background image.
     */
    private long albumId;
    private int[] labelIds;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the caller's array itself, and getLabelIds returns that same array, so changes on
     * either side are shared.
     */
    public void setLabelIds(int[] labelIds) {
        this.labelIds = labelIds;
    }

    public String getTitle() {
        return title;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAutoLabelingState(int autoLabelingState) {
        this.autoLabelingState = autoLabelingState;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public int getDuration() {
        return duration;
    }

    public int[] getLabelIds() {
        return labelIds;
    }

    public int getAutoLabelingState() {
        return autoLabelingState;
    }
}
