/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): the playlist of one
 * simulated zone. It becomes this controller's (isMine) once the controller loads it with
 * playMediaItemList. Every change is reported with onPlaylistChanged.
 */
package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Playlist {
    private final PlayerManager mManager;
    private final Zone mZone;
    private final List<MediaItem> mItems = new ArrayList<MediaItem>();
    private int mIndex = -1;
    private LoopMode mLoopMode = LoopMode.NONE;
    private ShuffleMode mShuffleMode = ShuffleMode.LINEAR;
    private String mUserData;
    private boolean mMine;
    /** The item that SHUFFLE plays next, drawn when first asked for; -1 until then. */
    private int mShuffleNext = -1;
    private final Random mRandom = new Random();

    Playlist(PlayerManager manager, Zone zone) {
        mManager = manager;
        mZone = zone;
    }

    public Zone getZone() {
        return mZone;
    }

    public boolean isMine() {
        synchronized (mManager) {
            return mMine;
        }
    }

    public int size() {
        synchronized (mManager) {
            return mItems.size();
        }
    }

    public int getIndexPlaying() {
        synchronized (mManager) {
            return mIndex;
        }
    }

    public String getUserData() {
        synchronized (mManager) {
            return mUserData;
        }
    }

    public MediaItem getCurrentItem() {
        synchronized (mManager) {
            return itemAt(mIndex);
        }
    }

    /**
     * With LoopMode.ONE the current item plays again.
     */
    public MediaItem getNextItem() {
        synchronized (mManager) {
            return itemAt(mLoopMode == LoopMode.ONE ? mIndex : nextIndex());
        }
    }

    public LoopMode getLoopMode() {
        synchronized (mManager) {
            return mLoopMode;
        }
    }

    public Error setLoopMode(final LoopMode loopMode) {
        synchronized (mManager) {
            if (loopMode == null) {
                return Error.INVALID_ARGUMENT;
            }
            mLoopMode = loopMode;
            mManager.raise(listener -> listener.onPlaylistLoopStateChanged(this, loopMode));
            return Error.NONE;
        }
    }

    public ShuffleMode getShuffleMode() {
        synchronized (mManager) {
            return mShuffleMode;
        }
    }

    public Error setShuffleMode(final ShuffleMode shuffleMode) {
        synchronized (mManager) {
            if (shuffleMode == null) {
                return Error.INVALID_ARGUMENT;
            }
            mShuffleMode = shuffleMode;
            mShuffleNext = -1;
            mManager.raise(listener -> listener.onPlaylistShuffleStateChanged(this, shuffleMode));
            return Error.NONE;
        }
    }

    /**
     * Loads the items as this controller's playlist and starts the one at index, or holds it
     * paused at position. An empty list stops the zone.
     */
    public Error playMediaItemList(List<MediaItem> items, int index, int position, boolean paused,
                                   LoopMode loopMode, ShuffleMode shuffleMode, String userData) {
        synchronized (mManager) {
            if (loopMode == null || shuffleMode == null) {
                return Error.INVALID_ARGUMENT;
            }
            Error error = replace(items, index, userData);
            if (error != Error.NONE) {
                return error;
            }
            mMine = true;
            mLoopMode = loopMode;
            mShuffleMode = shuffleMode;
            if (mIndex < 0) {
                mZone.stop();
            } else if (paused) {
                mZone.setPosition(position);
                mZone.setState(PlayerState.PAUSED);
            } else {
                mZone.startItem(mIndex);
                mZone.setPosition(position);
            }
            return Error.NONE;
        }
    }

    public Error playAtIndex(int index) {
        synchronized (mManager) {
            if (itemAt(index) == null) {
                return Error.INVALID_ARGUMENT;
            }
            mZone.startItem(index);
            return Error.NONE;
        }
    }

    public Error addMediaItem(int index, MediaItem item, boolean play, String userData) {
        return addMediaItemList(index, Collections.singletonList(item), play, userData);
    }

    /**
     * Inserts the items before index (size() appends); the current item stays current. With play
     * set, the first inserted item starts. A null userData keeps the playlist's.
     */
    public Error addMediaItemList(int index, List<MediaItem> items, boolean play, String userData) {
        synchronized (mManager) {
            if (items == null || items.isEmpty() || items.contains(null) || index < 0 || index > mItems.size()) {
                return Error.INVALID_ARGUMENT;
            }
            mItems.addAll(index, items);
            if (mIndex >= index) {
                mIndex += items.size();
            }
            if (userData != null) {
                mUserData = userData;
            }
            changed();
            if (play) {
                mZone.startItem(index);
            }
            return Error.NONE;
        }
    }

    /**
     * When the current item is removed, the item now at its place becomes current (the last one if
     * it was at the end), and starts if the zone was playing; an emptied playlist stops the zone.
     */
    public Error removeMediaItems(int index, int count) {
        synchronized (mManager) {
            if (index < 0 || count <= 0 || index + count > mItems.size()) {
                return Error.INVALID_ARGUMENT;
            }
            mItems.subList(index, index + count).clear();
            if (mIndex >= index + count) {
                mIndex -= count;
            } else if (mIndex >= index) {
                mIndex = Math.min(index, mItems.size() - 1);
                if (mIndex < 0) {
                    mZone.stop();
                } else if (mZone.getPlayerState() == PlayerState.PLAYING || mZone.getPlayerState() == PlayerState.BUFFERING) {
                    mZone.startItem(mIndex);
                }
            }
            changed();
            return Error.NONE;
        }
    }

    /**
     * Moves count items from index so that the first of them ends at targetIndex of the new
     * order; the current item stays current wherever it ends up.
     */
    public Error moveMediaItems(int index, int count, int targetIndex) {
        synchronized (mManager) {
            if (index < 0 || count <= 0 || index + count > mItems.size() || targetIndex < 0 || targetIndex + count > mItems.size()) {
                return Error.INVALID_ARGUMENT;
            }
            List<MediaItem> moved = new ArrayList<MediaItem>(mItems.subList(index, index + count));
            mItems.subList(index, index + count).clear();
            mItems.addAll(targetIndex, moved);
            if (mIndex >= index && mIndex < index + count) {
                mIndex = targetIndex + mIndex - index;
            } else if (mIndex >= 0) {
                int rest = mIndex > index ? mIndex - count : mIndex;
                mIndex = rest >= targetIndex ? rest + count : rest;
            }
            changed();
            return Error.NONE;
        }
    }

    public Error clear() {
        synchronized (mManager) {
            mItems.clear();
            mIndex = -1;
            mUserData = null;
            changed();
            mZone.stop();
            return Error.NONE;
        }
    }

    public PlaylistData getRange(int start, int count) {
        synchronized (mManager) {
            if (start < 0 || count < 0 || start > mItems.size()) {
                return new PlaylistData(Error.INVALID_ARGUMENT, new ArrayList<MediaItem>());
            }
            int end = Math.min(mItems.size(), start + count);
            return new PlaylistData(Error.NONE, new ArrayList<MediaItem>(mItems.subList(start, end)));
        }
    }

    /**
     * Replaces the items without touching the zone's state; index must point at an item, or be -1
     * for an empty list.
     */
    Error replace(List<MediaItem> items, int index, String userData) {
        synchronized (mManager) {
            if (items == null || items.contains(null) || (items.isEmpty() ? index != -1 : index < 0 || index >= items.size())) {
                return Error.INVALID_ARGUMENT;
            }
            mItems.clear();
            mItems.addAll(items);
            mIndex = index;
            mUserData = userData;
            changed();
            return Error.NONE;
        }
    }

    void setIndex(int index) {
        mIndex = index;
        mShuffleNext = -1;
    }

    /**
     * The item that next() moves to: a random other one in SHUFFLE, else the following one,
     * wrapping round with LoopMode.ALL; -1 when there is none.
     */
    int nextIndex() {
        if (mIndex < 0) {
            return -1;
        }
        if (mShuffleMode == ShuffleMode.SHUFFLE && mItems.size() > 1) {
            if (mShuffleNext < 0 || mShuffleNext >= mItems.size() || mShuffleNext == mIndex) {
                mShuffleNext = (mIndex + 1 + mRandom.nextInt(mItems.size() - 1)) % mItems.size();
            }
            return mShuffleNext;
        }
        if (mIndex + 1 < mItems.size()) {
            return mIndex + 1;
        }
        return mLoopMode == LoopMode.ALL ? 0 : -1;
    }

    int previousIndex() {
        if (mIndex > 0) {
            return mIndex - 1;
        }
        return mIndex == 0 && mLoopMode == LoopMode.ALL ? mItems.size() - 1 : -1;
    }

    private MediaItem itemAt(int index) {
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    private void changed() {
        mManager.raise(listener -> listener.onPlaylistChanged(this));
    }
}
