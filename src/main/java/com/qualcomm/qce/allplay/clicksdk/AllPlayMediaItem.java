package com.qualcomm.qce.allplay.clicksdk;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;

/**
 * A media item that can be played on a zone.
 */
public class AllPlayMediaItem {

    private final MediaItem mMediaItem;

    /**
     * Constructor. Creates an item for a stream.
     *
     * @param title Title shown for the item.
     * @param url URL of the stream.
     */
    public AllPlayMediaItem(String title, String url) {
        this.mMediaItem = new MediaItem();
        this.mMediaItem.setTitle(title);
        this.mMediaItem.setUrl(url);
    }

    /**
     * Wraps an item of a zone's playlist; changes are made to that item.
     */
    AllPlayMediaItem(MediaItem mediaItem) {
        this.mMediaItem = mediaItem;
    }

    MediaItem getMediaItem() {
        return this.mMediaItem;
    }

    public String getTitle() {
        return this.mMediaItem.getTitle();
    }

    public void setTitle(String title) {
        this.mMediaItem.setTitle(title);
    }

    public String getArtist() {
        return this.mMediaItem.getArtist();
    }

    public void setArtist(String artist) {
        this.mMediaItem.setArtist(artist);
    }

    public void setAlbum(String album) {
        this.mMediaItem.setAlbum(album);
    }
}
