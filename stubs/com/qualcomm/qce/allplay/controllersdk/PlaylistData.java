/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): the answer to
 * Playlist.getRange.
 */
package com.qualcomm.qce.allplay.controllersdk;

import java.util.List;

public class PlaylistData {
    public Error error;
    public List<MediaItem> mediaItemList;

    PlaylistData(Error error, List<MediaItem> mediaItemList) {
        this.error = error;
        this.mediaItemList = mediaItemList;
    }
}
