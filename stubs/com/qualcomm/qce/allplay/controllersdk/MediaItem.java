/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): one item of a zone's
 * playlist. It keeps what the caller gave; text never set reads as "".
 */
package com.qualcomm.qce.allplay.controllersdk;

public class MediaItem {
    private String mUrl = "";
    private String mTitle = "";
    private String mArtist = "";
    private String mAlbum = "";

    public void setUrl(String url) {
        mUrl = url == null ? "" : url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title == null ? "" : title;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist == null ? "" : artist;
    }

    public void setAlbum(String album) {
        mAlbum = album == null ? "" : album;
    }

    /**
     * The stand-in's items come from URLs only, so they have no channel name.
     */
    public String getChannel() {
        return "";
    }

    /**
     * Streams have no known length.
     */
    public int getDuration() {
        return 0;
    }
}
