package com.qualcomm.qce.allplay.clicksdk;

/**
 * Receives the changes of the current zone through {@link AllPlayPlayer}.
 */
public interface AllPlayPlayerListener {
    void onPlayerStateChanged(AllPlayPlayer player);

    void onVolumeChanged(AllPlayPlayer player);

    /**
     * Called when the zone's playlist stops being this application's.
     */
    void onPlayBackInterrupted(AllPlayPlayer player);

    void onNowPlayingItemChanged(AllPlayPlayer player);

    void onPlaybackError(AllPlayPlayer player, int errorCode, AllPlayError error, String errorMessage);

    void onVolumeEnabled(AllPlayPlayer player);

    /**
     * Called when the zone refuses a request.
     */
    void onRequestError(AllPlayPlayer player, AllPlayError error);

    void onPlaylistChanged(AllPlayPlayer player);
}
