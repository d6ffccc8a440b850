package com.normebex.labeled.model;

/**
 * Plain holder for one track; labelIds is stored and returned as the same array, not copied.
 */
public class AudioItem implements Item {
    private int id;
    private int index;
    private String title;
    private String artist;
    private String album;
    private int genre;
    private long duration;
    /**
     * Ids of the labels attached to this track; may be null until set.
     */
    private int[] labelIds;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabelIds(int[] labelIds) {
        this.labelIds = labelIds;
    }

    public String getTitle() {
        return title;
    }

    public void setIndex(int index) {
        this.index = index;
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

    public void setGenre(int genre) {
        this.genre = genre;
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }

    public int getIndex() {
        return index;
    }

    public int[] getLabelIds() {
        return labelIds;
    }

    public int getGenre() {
        return genre;
    }
}
