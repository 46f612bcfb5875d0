package com.qualcomm.qce.allplay.clicksdk;

import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between the library's types and the ControllerSDK's.
 */
class AllPlayUtils {

    /**
     * Reports a refused request to the player listener.
     *
     * @param error the result of a ControllerSDK request
     */
    static void checkError(Error error) {
        if (error != null && error != Error.NONE) {
            AllPlayPlayer.getInstance().onPlayerRequestError(fromPlayToError(error));
        }
    }

    static List<MediaItem> getMediaItemList(List<AllPlayMediaItem> items) {
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        for (AllPlayMediaItem item : items) {
            mediaItems.add(item.getMediaItem());
        }
        return mediaItems;
    }

    /**
     * A null mode, which AllPlayStreamInfo allows, is taken as NONE.
     */
    static LoopMode toPlayToLoop(AllPlayLoopMode loopMode) {
        return loopMode == null ? LoopMode.NONE : LoopMode.valueOf(loopMode.name());
    }

    /**
     * A null mode is taken as LINEAR.
     */
    static ShuffleMode toPlayToShuffle(AllPlayShuffleMode shuffleMode) {
        return shuffleMode == null ? ShuffleMode.LINEAR : ShuffleMode.valueOf(shuffleMode.name());
    }

    static AllPlayLoopMode fromPlayToLoopMode(LoopMode loopMode) {
        return AllPlayLoopMode.valueOf(loopMode.name());
    }

    static AllPlayShuffleMode fromPlayToShuffleMode(ShuffleMode shuffleMode) {
        return AllPlayShuffleMode.valueOf(shuffleMode.name());
    }

    /**
     * TRANSITIONING reads as BUFFERING.
     */
    static AllPlayPlayerState fromPlayToPlayState(PlayerState state) {
        if (state == PlayerState.TRANSITIONING) {
            return AllPlayPlayerState.BUFFERING;
        }
        return AllPlayPlayerState.valueOf(state.name());
    }

    static AllPlayError fromPlayToError(Error error) {
        return AllPlayError.valueOf(error.name());
    }

    /**
     * @return a playlist of the items and the zone playlist's user data
     */
    static AllPlayPlaylist fromPlayToPlaylist(Playlist playlist, List<MediaItem> mediaItems) {
        AllPlayPlaylist allPlayPlaylist = new AllPlayPlaylist();
        for (MediaItem item : mediaItems) {
            allPlayPlaylist.addItem(new AllPlayMediaItem(item));
        }
        allPlayPlaylist.setUserData(playlist.getUserData());
        return allPlayPlaylist;
    }
}
