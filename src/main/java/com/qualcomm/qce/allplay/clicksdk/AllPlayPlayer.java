package com.qualcomm.qce.allplay.clicksdk;

import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.PlaylistData;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

/**
 * This class contains information about the currently selected zone. It allows querying information
 * about the playlist on the zone, and modifying the playlist.
 * <p>If the current playlist does not belong to your app, then only methods that do not depend on
 * the playlist, such as {@link #getVolume()}, return meaningful values.
 * <p>While there is only ever one {@code AllPlayPlayer} instance, it will be used under different
 * configurations to represent the current zone.
 */

public class AllPlayPlayer {

    private static final String TAG = "AllPlayPlayer";

    /**
     * Created on first use by getInstance and never replaced afterwards.
     */
    private static AllPlayPlayer sInstance;

    /**
     * Guards access to the current zone and its playlist.
     */
    private final Object mSwitchStreamLock = new Object();

    /** Guards mSeeking and mSeekTarget. */
    private final Object mSeekLock = new Object();

    /**
     * Flag indicating that a seek is in progress.
     */
    private Boolean mSeeking = false;

    /**
     * If seek is in progress, target destination, otherwise -1.
     */
    private int mSeekTarget = -1;

    /** Guards mPaused. */
    private final Object mPausedLock = new Object();

    /**
     * Flag indicating the player is paused or has been requested to pause or stop.
     */
    private Boolean mPaused = true;

    /** When set, state change notifications that repeat the cached state are skipped. */
    private boolean mStateCheck = false;

    /** Is used to determine if the player state synchronization is necessary. */
    private PlayerState mCurrentState = PlayerState.STOPPED;

    /** Set when the zone's playlist belongs to this app and is consistent. */
    private boolean mValid = false;

    private Zone mZone;

    /**
     * Local copy of the zone's playlist items and user data. It is also the monitor that keeps the
     * two consistent with each other.
     */
    private AllPlayPlaylist mPlaylist = new AllPlayPlaylist();

    /**
     * Non-null only while a cache load thread is running. Guarded by the AllPlayPlayer class lock.
     */
    private Thread mPlaylistThread = null;

    /**
     * Monitor that loadPlaylistCache waits on and that the loader thread notifies when done.
     */
    private final Object mPlaylistObject = new Object();

    /**
     * True from the start of a cache load until its thread finishes. Read and written under
     * mPlaylistObject.
     */
    private Boolean mPlaylistInProgress = false;

    private AllPlayPlayerListener mPlayerListener;

    /**
     * Sets the AllPlayPlayerListener to receive updates from the current {@code AllPlayPlayer}
     * instance.
     *
     * @param listener the AllPlayPlayerListener to receive updates from the current {@code
     *                 AllPlayPlayer} instance.
     * @see AllPlayPlayerListener
     */
    public void setAllPlayPlayerListener(final AllPlayPlayerListener listener) {
        Log.d(TAG, "setAllPlayPlayerListener(final AllPlayPlayerListener listener)");
        this.mPlayerListener = listener;
    }

    /**
     * Set the volume level for the current zone. Clients can query {@link #isVolumeEnabled()}
     * to determine if volume control is enabled.
     *
     * @param level The level to set the volume to.
     */
    public void setVolume(final int level) {
        Log.d(TAG, "setVolume(" + level + ")");

        // Copied to a local so the null check and the call use the same zone. No lock is taken
        // here.
        final Zone zone = mZone;
        if (zone == null) {
            return;
        }

        zone.setVolume(level);
    }

    /**
     * Seek to the given time offset of the current {@code MediaItem}. If several calls are made
     * while a seek is in progress, only the last requested value is applied after the current
     * seek completes. Using {@link #getCurrentPosition()} afterwards is unreliable since it might
     * return intermediate seek values.
     *
     * @param timeInMsec The playback time in milliseconds.
     */
    public void seekTo(final int timeInMsec) {
        Log.d(TAG, "seekTo(" + timeInMsec + ")");

        synchronized (mSeekLock) {
            if (!isValidPlaylist()) {
                return;
            }
            // Recorded even while a seek is running, so the running SeekRunnable can see that a
            // newer target arrived.
            mSeekTarget = timeInMsec;
            if (!mSeeking) {
                mSeeking = true;
                // Only one seek thread runs at a time. Later calls only overwrite mSeekTarget, and
                // the running SeekRunnable picks that up once its own setPlayerPosition returns.
                // Example: seekTo(1000), then seekTo(2000) and seekTo(3000) while the first is in
                // flight. The zone is sent 1000 and then 3000, and 2000 is never applied.
                new Thread(new SeekRunnable(mSeekTarget)).start();
            }
        }
    }

    /**
     * Start playing a {@link AllPlayStreamInfo}.
     *
     * @param streamInfo Represents the media items to be played, along with the start index and
     *                   position, loop and shuffle modes, and application playlist-wide user data.
     *                   If null, an empty {@link AllPlayStreamInfo} is used.
     */
    public void play(AllPlayStreamInfo streamInfo) {
        Log.d(TAG, "play(final AllPlayStreamInfo streamInfo)");

        // A null argument becomes an empty stream info, so the background thread never
        // dereferences null.
        if (streamInfo == null) {
            streamInfo = new AllPlayStreamInfo();
        }

        synchronized (mSwitchStreamLock) {
            if (mZone == null) {
                return;
            }

            final Zone zone = mZone;
            // Captured under the lock, so the request goes to the playlist of the zone current at
            // call time, even if the zone switches before the thread runs.
            final Playlist playlist = zone.getPlaylist();

            // Skip state notifications that repeat the cached state
            setStateCheck(true);

            synchronized (mPausedLock) {
                // Set before the request is sent, so isPaused reflects the request at once instead
                // of waiting for the zone's state notification.
                mPaused = streamInfo.isPaused();
            }

            final AllPlayStreamInfo info = streamInfo;

            // The request runs on its own thread so the caller does not wait for it. Its result is
            // passed only to checkError and is not returned.
            new Thread(new Runnable() {
                  public void run() {
                      if (zone != null && playlist != null) {
                          AllPlayUtils.checkError(playlist.playMediaItemList(
                              AllPlayUtils.getMediaItemList(info.getPlaylist().getItems()),
                              info.getCurrentIndex(), info.getPlayerPosition(),
                              info.isPaused(),
                              AllPlayUtils.toPlayToLoop(info.getAllPlayLoopMode()),
                              AllPlayUtils.toPlayToShuffle(info.getAllPlayShuffleMode()),
                              info.getPlaylist().getUserData()));
                      }
                  }
            }).start();
        }
    }

    /**
     * Replace the items of the zone's playlist.
     *
     * @param allPlayPlaylist The new items and user data.
     * @param currentlyPlayingIndex The index of the item currently playing in the new list.
     *
     * @deprecated Use {@link #play(AllPlayStreamInfo)} instead.
     */
    @Deprecated
    public void updatePlaylist(final AllPlayPlaylist allPlayPlaylist, final int currentlyPlayingIndex) {
        Log.d(TAG, "updatePlaylist(final AllPlayPlaylist playlist)");

        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                zone.getPlaylist();
                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null) {
                              AllPlayUtils.checkError(zone.updatePlaylist(
                                  AllPlayUtils.getMediaItemList(allPlayPlaylist.getItems()),
                                  currentlyPlayingIndex, allPlayPlaylist.getUserData()));
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Inserts a single {@code AllPlayMediaItem} into the current playlist at the position
     * specified by {@code index}. Does nothing if the playlist is not valid or the item is null.
     *
     * @param index The position into which the {@code AllPlayMediaItem} is inserted.
     * @param item The AllPlayMediaItem to insert.
     */
    public void addAllPlayMediaItem(final int index, final AllPlayMediaItem item) {
        // Validity and the item are checked before taking the lock. The zone is read again under
        // the lock and may be null by then.
        if (!isValidPlaylist() || item == null || item.getMediaItem() == null) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null && playlist != null) {
                              AllPlayUtils.checkError(playlist.addMediaItem(index, item.getMediaItem(), false, null));
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Inserts a list of {@link AllPlayMediaItem} into the current playlist at the position
     * specified by {@code index}. Does nothing if the playlist is not valid or the list is null
     * or empty.
     *
     * @param index     The position into which the {@link List} is inserted.
     * @param items     a List of {@link AllPlayMediaItem} that should be inserted into the queue.
     */
    public void addAllPlayMediaItemList(final int index, final List<AllPlayMediaItem> items) {
        // A null or empty list is dropped here, so no empty insert request is ever sent.
        if (!isValidPlaylist() || items == null || items.isEmpty()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null && playlist != null) {
                              AllPlayUtils.checkError(playlist.addMediaItemList(index, AllPlayUtils.getMediaItemList(items), false, null));
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Remove the specified {@link AllPlayMediaItem}s from the playlist starting at a specified
     * index.
     *
     * @param index The index of the first {@link AllPlayMediaItem} to remove.
     * @param count The number of {@link AllPlayMediaItem}s to remove.
     */
    public void removeAllPlayMediaItems(final int index, final int count) {
        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null && playlist != null) {
                              AllPlayUtils.checkError(playlist.removeMediaItems(index, count));
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Move {@link AllPlayMediaItem}s within the playlist.
     *
     * @param index The index of the first {@link AllPlayMediaItem} to move.
     * @param count The number of {@link AllPlayMediaItem}s to move.
     * @param targetIndex  The new index in the playlist at which the affected
     *        {@link AllPlayMediaItem}s are relocated.
     */
    public void moveAllPlayMediaItems(final int index, final int count, final int targetIndex) {
        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null && playlist != null) {
                              AllPlayUtils.checkError(playlist.moveMediaItems(index, count, targetIndex));
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Resume playback if the zone is currently PAUSED or STOPPED.
     * <br> Once the zone responds, a {@link AllPlayPlayerListener#onPlayerStateChanged} message
     * will be received (if there is a state change).
     */
    public void play() {
        Log.d(TAG, "play()");

        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone == null) {
                return;
            }

            // A request is sent only from PAUSED or STOPPED. In any other state nothing is sent
            // and mPaused is left unchanged.
            if (zone.getPlayerState() == PlayerState.PAUSED ||
                zone.getPlayerState() == PlayerState.STOPPED) {
                synchronized (mPausedLock) {
                    mPaused = false;
                }

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null) {
                              AllPlayUtils.checkError(zone.play());
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Start playing the {@link AllPlayMediaItem} at the location specified by {@code index}.
     *
     * @param index 0 based index of the {@code AllPlayMediaItem} in the playlist.
     */
    public void play(final int index) {
        Log.d(TAG, "play(" + index + ")");

        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();

                synchronized (mPausedLock) {
                    mPaused = false;
                }

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null && playlist != null) {
                              AllPlayUtils.checkError(playlist.playAtIndex(index));
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Stop the playback on the current zone.
     * <br> Once the zone responds, a {@link AllPlayPlayerListener#onPlayerStateChanged} message
     * will be received (if there is a state change).
     */
    public void stop() {
        Log.d(TAG, "stop()");

        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                synchronized (mPausedLock) {
                    mPaused = true;
                }

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null) {
                              AllPlayUtils.checkError(zone.stop());
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Pause the playback on the current zone.
     * <br> Once the zone responds, a {@link AllPlayPlayerListener#onPlayerStateChanged} message
     * will be received (if there is a state change).
     */
    public void pause() {
        Log.d(TAG, "pause()");

        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            // Unlike the other commands, mPaused is set even when mZone is null. The thread then
            // sends nothing.
            synchronized (mPausedLock) {
                mPaused = true;
            }

            new Thread(new Runnable() {
                  public void run() {
                      if (zone != null) {
                          AllPlayUtils.checkError(zone.pause());
                      }
                  }
            }).start();
        }
    }

    /**
     * Go to the next {@link AllPlayMediaItem} in the playlist.
     */
    public void next() {
        Log.d(TAG, "next()");

        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                synchronized (mPausedLock) {
                    mPaused = false;
                }

                new Thread(new Runnable() {
                      public void run() {
                          if (mZone != null) {
                              AllPlayUtils.checkError(zone.next());
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Go to the previous {@link AllPlayMediaItem} in the playlist.
     **/
    public void previous() {
        Log.d(TAG, "previous()");

        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                synchronized (mPausedLock) {
                    mPaused = false;
                }

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null) {
                              AllPlayUtils.checkError(zone.previous());
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Force to go to the previous {@code AllPlayMediaItem} in the playlist.
     */
    public void forcePrevious() {
        Log.d(TAG, "forcePrevious()");

        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                synchronized (mPausedLock) {
                    mPaused = false;
                }

                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null) {
                              AllPlayUtils.checkError(zone.forcePrevious());
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Return the position of playback in milliseconds.
     *
     * @return the current position in milliseconds, or 0 if the playlist is not valid or there
     *         is no zone.
     */
    public int getCurrentPosition() {
        if (!isValidPlaylist()) {
            return 0;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                // Read under the lock so the zone cannot be swapped out during the call.
                return zone.getPlayerPosition();
            }
        }
        return 0;
    }

    /**
     * Return the index of the item currently playing in the playlist.
     *
     * @return the current playlist index, or -1 if the playlist is not valid or there is no
     *         zone or playlist.
     */
    public int getCurrentPlaylistIndex() {
        if (!isValidPlaylist()) {
            return -1;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();
                if (playlist != null) {
                    return playlist.getIndexPlaying();
                }
            }
        }
        return -1;
    }

    /**
     * Return the duration of the current media item for the player.
     *
     * @return the duration of the current media item in milliseconds, or 0 if the playlist is not
     *         valid, or there is no zone, playlist or current item.
     */
    public int getDuration() {
        if (!isValidPlaylist()) {
            return 0;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();
                if (playlist != null) {
                    final MediaItem item = playlist.getCurrentItem();
                    if (item != null) {
                        return item.getDuration();
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Return whether the current playlist is looping.
     *
     * @return {@code true} if the loop mode is ONE or ALL, {@code false} otherwise or if the
     *         playlist is not valid.
     */
    public boolean isLooping() {
        if (!isValidPlaylist()) {
            return false;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();
                if (playlist != null) {
                    // Both ONE and ALL count as looping, and any other mode does not.
                    return playlist.getLoopMode() == LoopMode.ONE || playlist.getLoopMode() == LoopMode.ALL;
                }
            }
        }

        return false;
    }

    /**
     * Return the loop mode of the current playlist.
     *
     * @return the loop mode of the current playlist, or {@code NONE} if the playlist is not valid
     *         or there is no zone or playlist.
     */
    public AllPlayLoopMode getLoopMode() {
        if (!isValidPlaylist()) {
            return AllPlayLoopMode.NONE;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();
                if (playlist != null) {
                    return AllPlayUtils.fromPlayToLoopMode(playlist.getLoopMode());
                }
            }
        }

        return AllPlayLoopMode.NONE;
    }

    /**
     * Return the shuffle mode of the current playlist.
     *
     * @return the shuffle mode of the current playlist, or {@code LINEAR} if the playlist is not
     *         valid or there is no zone or playlist.
     */
    public AllPlayShuffleMode getShuffleMode() {
        if (!isValidPlaylist()) {
            return AllPlayShuffleMode.LINEAR;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();
                if (playlist != null) {
                    return AllPlayUtils.fromPlayToShuffleMode(playlist.getShuffleMode());
                }
            }
        }

        return AllPlayShuffleMode.LINEAR;
    }

    /**
     * Determines if the player is currently playing or not.
     *
     * @return
     * 	<dt>{@code true} </dt>
     * 	<dd>player is currently playing.</dd>
     * <dt>{@code false}</dt>
     * <dd>player is not playing, or the playlist is not valid.</dd>
     */
    public boolean isPlaying() {
        if (!isValidPlaylist()) {
            return false;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                return AllPlayUtils.fromPlayToPlayState(zone.getPlayerState())
                    == AllPlayPlayerState.PLAYING;
            }
        }

        return false;
    }

    /**
     * Return a {@link AllPlayPlayerState} that indicates the current state of the zone.
     * Listen to {@link AllPlayPlayerListener#onPlayerStateChanged(AllPlayPlayer)} for changes.
     *
     * @return the state of the zone, or {@code STOPPED} if the playlist is not valid or there is
     *         no zone.
     */
    public AllPlayPlayerState getPlayerState() {
        if (!isValidPlaylist()) {
            return AllPlayPlayerState.STOPPED;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                return AllPlayUtils.fromPlayToPlayState(zone.getPlayerState());
            }
        }

        return AllPlayPlayerState.STOPPED;
    }

    /**
     * Return a copy of the cached playlist for an application to query.
     * @return a copy of the cached {@linkplain AllPlayPlaylist}, or null if the playlist is not
     *         valid.
     */
    public AllPlayPlaylist getPlaylist() {
        // Returns null rather than an empty copy when the playlist is not valid.
        if (!isValidPlaylist()) {
            return null;
        }

        final AllPlayPlaylist copy = new AllPlayPlaylist();
        // Built under the cache lock, so items and user data come from the same cache load.
        // updatePlaylistCache writes both under this lock.
        synchronized (mPlaylist) {
            copy.setItems(mPlaylist.getItems());
            copy.setUserData(mPlaylist.getUserData());
        }

        return copy;
    }

    /**
     * Set the loop mode of the current playlist.
     *
     * @param loopMode the loop mode to set.
     */
    public void setLooping(final AllPlayLoopMode loopMode) {
        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();
                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null && playlist != null) {
                              AllPlayUtils.checkError(playlist.setLoopMode(AllPlayUtils.toPlayToLoop(loopMode)));
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Set the shuffle mode for the current playlist.
     *
     * @param shuffleMode the shuffle mode to set.
     */
    public void setShuffle(final AllPlayShuffleMode shuffleMode) {
        if (!isValidPlaylist()) {
            return;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;

            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();
                new Thread(new Runnable() {
                      public void run() {
                          if (zone != null && playlist != null) {
                              AllPlayUtils.checkError(playlist.setShuffleMode(AllPlayUtils.toPlayToShuffle(shuffleMode)));
                          }
                      }
                }).start();
            }
        }
    }

    /**
     * Return the max volume for the current zone.
     * @return The max volume of the current zone, or 0 if there is no zone.
     */
    public int getMaxVolume() {
        // Volume queries do not depend on playlist validity, so they work even when another app
        // owns the playlist.
        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone == null) {
                return 0;
            }
            return zone.getMaxVolume();
        }
    }

    /**
     * Return the volume for the current zone.
     * @return The volume of the current zone, or 0 if there is no zone.
     */
    public int getVolume() {
        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone == null) {
                return 0;
            }
            return zone.getVolume();
        }
    }

    /**
     * Return the current {@link AllPlayMediaItem} for the player.
     *
     * @return the current {@link AllPlayMediaItem} for the player.
     * <dt>Null</dt>
     * <dd>the playlist is not valid, or there is no current playlist, or there is no current item
     *     on the current playlist.</dd>
     */
    public AllPlayMediaItem getCurrentItem() {
        if (!isValidPlaylist()) {
            Log.d(TAG, "changed playlist not valid, returning current item null");
            return null;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            final Playlist playlist = zone != null ? zone.getPlaylist() : null;
            if (playlist == null) {
                return null;
            }

            final MediaItem item = playlist.getCurrentItem();
            if (item == null) {
                return null;
            }

            return new AllPlayMediaItem(item);
        }
    }

    /**
     * Return the {@link AllPlayMediaItem} cued up as the next item to be played on the
     * current playlist.
     *
     * @return The next media item, or null if the playlist is not valid or there's no next item.
     */
    public AllPlayMediaItem getNextItem() {
        if (!isValidPlaylist()) {
            Log.d(TAG, "changed playlist not valid, returning next item null");
            return null;
        }

        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            final Playlist playlist = zone != null ? zone.getPlaylist() : null;
            if (playlist == null) {
                return null;
            }

            final MediaItem item = playlist.getNextItem();
            if (item == null) {
                return null;
            }

            return new AllPlayMediaItem(item);
        }
    }

    /**
     * Return the display name of the current zone.
     *
     * @return the display name of the current zone, or an empty string if there is no
     *         current zone.
     */
    public String getDisplayName() {
        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                return zone.getDisplayName();
            }
        }

        // Callers get an empty string rather than null when no zone is selected.
        return new String();
    }

    /**
     * Disconnect from the current zone. Does nothing if the playlist is not valid.
     */
    public void disconnect() {
        if (!isValidPlaylist()) {
            Log.d(TAG, "changed playlist not valid, return");
            return;
        }

        // Disconnecting goes through the controller, which clears the current zone.
        AllPlayController.getInstance().setCurrentZone(null, true);
    }

    /**
     * Return whether volume control is enabled on the current zone.
     * {@linkplain #setVolume(int)}
     * @return
     *     <dt>{@code true} </dt>
     *     <dd>if volume is enabled on the zone.</dd>
     *     <dt>{@code false}</dt>
     *     <dd>if there is no zone or volume is disabled.</dd>
     */
    public boolean isVolumeEnabled() {
        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone != null) {
                return zone.isVolumeEnabled();
            }
        }
        return false;
    }

    /**
     * Lazily creates the single instance under the class lock. The same lock also guards
     * mPlaylistThread.
     */
    static AllPlayPlayer getInstance() {
        synchronized (AllPlayPlayer.class) {
            if (sInstance == null) {
                sInstance = new AllPlayPlayer();
            }

            return sInstance;
        }
    }

    /**
     * Recomputes mValid from the current zone. mValid changes only here, so callers must run this
     * after anything that can change ownership or contents.
     */
    void checkValid() {
        synchronized (mSwitchStreamLock) {
            final Zone zone = mZone;
            if (zone == null) {
                // If no connection then cache is automatically invalid
                mValid = false;
            } else {
                // Example: three items with getIndexPlaying() of -1 is invalid. An empty playlist
                // with no current item is valid. A playlist that is not isMine() is always invalid.
                Playlist playlist = zone.getPlaylist();

                // Valid only if the playlist belongs to this app and is either empty or has a
                // playing index
                mValid = playlist != null && playlist.isMine() && ((playlist.size() == 0 && playlist.getCurrentItem() == null) || (playlist.size() > 0 && playlist.getIndexPlaying() >= 0));
            }
        }
    }

    synchronized void setZone(final Zone zone) {
        // The zone and its validity change together under the lock that their readers take.
        synchronized (mSwitchStreamLock) {
            // Clears the seek flag so the next seekTo starts a new seek thread instead of relying
            // on one started for the previous zone.
            mSeeking = false;
            mZone = zone;
            // Turning the check off lets the first state notification for the new zone reach the
            // listener even when it equals mCurrentState.
            setStateCheck(false);
            // Seeds the cached state from the new zone, or STOPPED when there is none.
            mCurrentState = zone != null ? zone.getPlayerState() : PlayerState.STOPPED;

            // Must run after mZone is assigned, because checkValid reads mZone.
            checkValid();
        }
    }

    boolean loadPlaylistCacheAsync(final boolean notify) {
        synchronized (AllPlayPlayer.class) {
            // Only one cache load runs at a time. When one is already running this returns false,
            // and loadPlaylistCache then returns at once without waiting for it.
            if (mPlaylistThread != null) {
                Log.d(TAG, "[loadPlaylistCacheAsync] already loading");
                return false;
            }

            synchronized (mPlaylistObject) {
                // Set under mPlaylistObject before the thread starts. This lets a waiter in
                // loadPlaylistCache tell whether the load has already finished.
                mPlaylistInProgress = true;
            }

            mPlaylistThread = new Thread(new Runnable() {
                public void run() {
                    updatePlaylistCache();

                    synchronized (AllPlayPlayer.class) {
                        // Cleared before the waiters are released, so a load requested right after
                        // they wake can start a new thread instead of being refused.
                        mPlaylistThread = null;
                    }

                    synchronized (mPlaylistObject) {
                        mPlaylistInProgress = false;

                        mPlaylistObject.notifyAll();
                    }

                    // The listener is called on the loader thread, after any waiter in
                    // loadPlaylistCache has been released.
                    if (notify) {
                        onPlayerPlaylistChanged();
                    }
                }
            });
            mPlaylistThread.start();

            return true;
        }
    }

    /**
     * Blocking form of loadPlaylistCacheAsync. It returns once the cache is loaded, or at once if
     * a load was already running.
     */
    void loadPlaylistCache(boolean notify) {
        if (loadPlaylistCacheAsync(notify)) {
            synchronized (mPlaylistObject) {
                // The flag is checked under the same monitor the loader notifies on. If the load
                // already finished before this point, the wait is skipped instead of blocking with
                // no notify left to come.
                if (mPlaylistInProgress) {
                    try {
                        mPlaylistObject.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early, and the cache may still be loading
                        // when this returns.
                        Log.e(TAG, "[loadPlaylistCache] " + e);
                    }
                }
            }
        }
    }

    void updatePlaylistCache() {
        // Cleared first, so every early return below leaves an empty cache rather than items from
        // an earlier zone or another app's playlist.
        clearPlaylistCache();

        final Zone zone = mZone;
        if (zone == null) {
            return;
        }

        final Playlist playlist = zone.getPlaylist();
        if (playlist == null || !playlist.isMine()) {
            return;
        }

        // Fetches every item from index 0 up to the current size in one request.
        PlaylistData playlistData = playlist.getRange(0, playlist.size());
        // getRange may take a while, so ownership and the current zone are checked again
        // afterwards. If the zone was switched or the playlist stopped being this app's, the
        // fetched items are dropped and the cache stays empty.
        if (playlistData.error.equals(com.qualcomm.qce.allplay.controllersdk.Error.NONE) && playlist.isMine() && zone.equals(mZone)) {
            synchronized (mPlaylist) {
                AllPlayPlaylist items = AllPlayUtils.fromPlayToPlaylist(playlist, playlistData.mediaItemList);
                mPlaylist.setUserData(items.getUserData());
                mPlaylist.setItems(items.getItems());
            }
        }
    }

    void clearPlaylistCache() {
        synchronized (mPlaylist) {
            mPlaylist.clear();
            mPlaylist.setUserData(null);
        }
    }

    /**
     * When true, onPlayerStateChanged drops notifications that repeat mCurrentState.
     */
    void setStateCheck(boolean flag) {
        mStateCheck = flag;
    }

    Zone getZone() {
        return mZone;
    }

    /**
     * Called on each zone state notification. It updates the cached state and mPaused, then tells
     * the listener, subject to the duplicate check.
     */
    void onPlayerStateChanged() {
        PlayerState state = PlayerState.STOPPED;

        final Zone zone = mZone;
        if (zone != null) {
            state = zone.getPlayerState();
        }

        AllPlayPlayerState playerState = AllPlayUtils.fromPlayToPlayState(state);

        Log.d(TAG, "onPlayerStateChanged(" + playerState + ")");

        // While the check is on, a notification that repeats the cached state is dropped. Example:
        // two PLAYING notifications in a row reach the listener once.
        if (mStateCheck && mCurrentState == state) {
            return;
        }

        // From here on, repeats are suppressed until setZone turns the check off again.
        setStateCheck(true);

        mCurrentState = state;

        if (playerState != AllPlayPlayerState.BUFFERING) {
            // Don't update paused state when buffering to swap between
            // BUFFERING and PLAYING or PAUSED
            synchronized (mPausedLock) {
                // Every non-buffering state other than PLAYING, including STOPPED, counts as
                // paused.
                mPaused = playerState == AllPlayPlayerState.PLAYING ? false : true;
            }
        }

        // A local copy keeps the null check and the call on the same object even if
        // setAllPlayPlayerListener runs concurrently.
        final AllPlayPlayerListener listener = mPlayerListener;
        if (listener != null) {
            listener.onPlayerStateChanged(this);
        }
    }

    void onPlayerPlaylistChanged() {
        if (mPlayerListener != null) {
            // Listeners hear of playlist changes only while the playlist is this app's and
            // consistent.
            if (isValidPlaylist()) {
                mPlayerListener.onPlaylistChanged(this);
            }
        }
    }

    void onPlayerVolumeChanged() {
        // Logging reads the volume through getVolume, which takes mSwitchStreamLock.
        Log.d(TAG, "onPlayerVolumeChanged(" + getVolume() + ")");

        final AllPlayPlayerListener listener = mPlayerListener;
        if (listener != null) {
            listener.onVolumeChanged(this);
        }
    }

    void onPlayerPlayBackInterrupted() {
        Log.d(TAG, "onPlayerPlayBackInterrupted()");

        final AllPlayPlayerListener listener = mPlayerListener;
        if (listener != null) {
            listener.onPlayBackInterrupted(this);
        }
    }

    void onPlayerCurrentlyPlayingItemChanged() {
        Log.d(TAG, "onPlayerCurrentlyPlayingItemChanged()");

        final AllPlayPlayerListener listener = mPlayerListener;
        if (listener != null) {
            listener.onNowPlayingItemChanged(this);
        }
    }

    void onPlayerPlaybackError(int itemIndex, AllPlayError error, String message) {
        Log.e(TAG, "onPlayerPlaybackError()");

        final AllPlayPlayerListener listener = mPlayerListener;
        if (listener != null) {
            listener.onPlaybackError(this, itemIndex, error, message);
        }
    }

    void onPlayerRequestError(AllPlayError error) {
        Log.e(TAG, "onPlayerRequestError()");

        final AllPlayPlayerListener listener = mPlayerListener;
        if (listener != null) {
            listener.onRequestError(this, error);
        }
    }

    void onPlayerVolumeEnabledChanged(boolean enabled) {
        Log.d(TAG, "onPlayerVolumeEnabledChanged(" + enabled + ")");

        final AllPlayPlayerListener listener = mPlayerListener;
        if (listener != null) {
            listener.onVolumeEnabled(this);
        }
    }

    /**
     * Reflects the last requested or reported state, which may run ahead of the zone's actual
     * state.
     */
    boolean isPaused() {
        synchronized (mPausedLock) {
            return mPaused;
        }
    }

    /**
     * Both conditions are needed: mValid is only refreshed by checkValid, so it is read together
     * with mZone under the same lock.
     */
    boolean isValidPlaylist() {
        synchronized (mSwitchStreamLock) {
            return mZone != null && mValid;
        }
    }

    /**
     * Applies one seek target to the current zone. It hands off to a new runnable if the target
     * changed meanwhile, and clears mSeeking when the last target is reached or the playlist
     * becomes invalid.
     */
    private class SeekRunnable implements Runnable {
        private int mTarget;

        public SeekRunnable(int target) {
            mTarget = target;
        }

        public void run() {
            synchronized (mSeekLock) {
                // An invalid playlist ends the chain and clears the flag, so a later seekTo can
                // start a fresh seek thread.
                if (!isValidPlaylist()) {
                    mSeeking = false;
                    return;
                }

                synchronized (mSwitchStreamLock) {
                    if (mZone != null) {
                        mZone.setPlayerPosition(mTarget);
                    }
                }

                // Check if there was a new seek target during seekTo, if so, do another one
                if (mTarget == mSeekTarget) {
                    mSeeking = false;
                } else {
                    // Starts another pass with the newest target and leaves mSeeking true, so
                    // seekTo keeps updating mSeekTarget rather than starting a second thread.
                    // Seeks therefore run one after another, never side by side.
                    new Thread(new SeekRunnable(mSeekTarget)).start();
                }
            }
        }
    }
}
