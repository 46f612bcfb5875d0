package com.qualcomm.qce.allplay.clicksdk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the data that is associated with a single AllPlay stream.
 */
public class AllPlayStreamInfo {

    private AllPlayPlaylist mPlaylist;
    /**
     * An index of -1 means there is no current item.
     */
    private int mCurrentIndex;
    private int mPlayerPosition;
    private boolean mIsPaused;
    private AllPlayLoopMode mLoopMode;
    private AllPlayShuffleMode mShuffleMode;

    /**
     * Default constructor. Creates an AllPlayStreamInfo object that has an
     * empty playlist and is stopped.
     */
    public AllPlayStreamInfo() {
        List<AllPlayMediaItem> emptyList = new ArrayList<AllPlayMediaItem>();
        mPlaylist = new AllPlayPlaylist(emptyList);
        // An index of -1 makes getCurrentItem return null.
        mCurrentIndex = -1;
        mPlayerPosition = 0;
        mIsPaused = false;
        mLoopMode = AllPlayLoopMode.NONE;
        mShuffleMode = AllPlayShuffleMode.LINEAR;
    }

    /**
     * Constructor. Creates an AllPlayStreamInfo object that has a playlist
     * consisting of a single media item. The current index is set to 0 and
     * the player position is set to the value given.
     *
     * @param item Media item.
     * @param position Media's position.
     * @param isPaused True to pause playback, false to start playing.
     */
    public AllPlayStreamInfo(AllPlayMediaItem item,
                             int position,
                             boolean isPaused) {
        mPlaylist = new AllPlayPlaylist(item);
        // Index 0 points at the only item.
        mCurrentIndex = 0;
        mPlayerPosition = position;
        mIsPaused = isPaused;
        mLoopMode = AllPlayLoopMode.NONE;
        mShuffleMode = AllPlayShuffleMode.LINEAR;
    }

    /**
     * Constructor. Creates an AllPlayStreamInfo object from the given playlist
     * and playback state. A null playlist is replaced by an empty one.
     *
     * @param playlist List of media items.
     * @param currentIndex Index of the media item to play.
     * @param position Media's position.
     * @param isPaused True to pause playback, false to start playing.
     * @param loopMode Loop mode to use.
     * @param shuffleMode Shuffle mode to use.
     */
    public AllPlayStreamInfo(AllPlayPlaylist playlist,
                             int currentIndex,
                             int position,
                             boolean isPaused,
                             AllPlayLoopMode loopMode,
                             AllPlayShuffleMode shuffleMode) {
        // A null playlist is replaced, so getPlaylist never returns null. The loop and shuffle
        // modes are stored as given, null included.
        mPlaylist = playlist;
        if(mPlaylist == null){
            List<AllPlayMediaItem> emptyList = new ArrayList<AllPlayMediaItem>();
            mPlaylist = new AllPlayPlaylist(emptyList);
        }
        // Not checked against the playlist size. An index out of range only makes getCurrentItem
        // return null.
        mCurrentIndex = currentIndex;
        mPlayerPosition = position;
        mIsPaused = isPaused;
        mLoopMode = loopMode;
        mShuffleMode = shuffleMode;
    }

    /**
     * @return The playlist.
     */
    public AllPlayPlaylist getPlaylist(){
        return mPlaylist;
    }

    /**
     * @return The current media item index.
     */
    public int getCurrentIndex(){
        return mCurrentIndex;
    }

    /**
     * @return The player position of the currently playing item.
     */
    public int getPlayerPosition(){
        return mPlayerPosition;
    }

    /**
     * @return The currently playing media item.
     */
    public AllPlayMediaItem getCurrentItem(){
        AllPlayMediaItem mediaItem = null;
        // getItemAt does the actual range check and returns null for -1 or an index past the end.
        if(mPlaylist != null && mPlaylist.getSize() >= mCurrentIndex){
            mediaItem = mPlaylist.getItemAt(mCurrentIndex);
        }
        return mediaItem;
    }

    /**
     * Update the playlist.
     * @param playlist List of media items.
     */
    public void setPlaylist(AllPlayPlaylist playlist){
        mPlaylist = playlist;
        // As in the constructor, null becomes an empty playlist, so callers can always call
        // getPlaylist().getSize().
        if(mPlaylist == null){
            List<AllPlayMediaItem> emptyList = new ArrayList<AllPlayMediaItem>();
            mPlaylist = new AllPlayPlaylist(emptyList);
        }
    }

    /**
     * Update the current item index.
     * @param currentIndex Index of the media item to play.
     */
    public void setCurrentIndex(int currentIndex){
        // Not range-checked. An index with no item makes getCurrentItem return null.
        mCurrentIndex = currentIndex;
    }

    /**
     * Update the currently playing item position.
     * @param position Media's position
     */
    public void setPlayerPosition(int position){
        mPlayerPosition = position;
    }

    /**
     * @return True if paused, false otherwise.
     */
    public boolean isPaused(){
        return mIsPaused;
    }

    /**
     * Set the play status.
     * @param isPaused True to pause, false to play.
     */
    public void setPaused(boolean isPaused){
        mIsPaused = isPaused;
    }

    /**
     * @return The current loop mode.
     */
    public AllPlayLoopMode getAllPlayLoopMode(){
        return mLoopMode;
    }

    /**
     * Update the loop mode
     *
     * @param loopMode Loop mode to use.
     */
    public void setAllPlayLoopMode(AllPlayLoopMode loopMode){
        mLoopMode = loopMode;
    }

    /**
     * @return The current shuffle mode.
     */
    public AllPlayShuffleMode getAllPlayShuffleMode(){
        return mShuffleMode;
    }

    /**
     * Set the shuffle mode.
     *
     * @param shuffleMode Shuffle mode to use
     */
    public void setAllPlayShuffleMode(AllPlayShuffleMode shuffleMode){
        mShuffleMode = shuffleMode;
    }
}
