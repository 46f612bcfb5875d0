/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): a group of simulated
 * speakers playing one playlist, the first player leading. Nothing is played or fetched: the zone
 * only keeps its state and position and reports each change. Zones compare equal by id.
 */
package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.List;

public class Zone {
    /** How long a newly started item stays BUFFERING before it is PLAYING. */
    private static final long BUFFERING_MS = 100;

    private final PlayerManager mManager;
    private final String mId;
    final List<Player> mPlayers = new ArrayList<Player>();
    private final Playlist mPlaylist;
    private PlayerState mState = PlayerState.STOPPED;
    private int mPosition;
    /** Counts started items, so a late BUFFERING to PLAYING step for an older one is dropped. */
    private int mStartCount;

    Zone(PlayerManager manager, String id) {
        mManager = manager;
        mId = id;
        mPlaylist = new Playlist(manager, this);
    }

    public String getID() {
        return mId;
    }

    /**
     * The players' names joined with " + ", the leader first.
     */
    public String getDisplayName() {
        synchronized (mManager) {
            StringBuilder name = new StringBuilder();
            for (Player player : mPlayers) {
                name.append(name.length() == 0 ? "" : " + ").append(player.getDisplayName());
            }
            return name.toString();
        }
    }

    public List<Player> getPlayers() {
        synchronized (mManager) {
            return new ArrayList<Player>(mPlayers);
        }
    }

    public Player getLeadPlayer() {
        synchronized (mManager) {
            return mPlayers.isEmpty() ? null : mPlayers.get(0);
        }
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    public PlayerState getPlayerState() {
        synchronized (mManager) {
            return mState;
        }
    }

    public int getPlayerPosition() {
        synchronized (mManager) {
            return mPosition;
        }
    }

    /**
     * The largest maximum among the players.
     */
    public int getMaxVolume() {
        synchronized (mManager) {
            int max = 0;
            for (Player player : mPlayers) {
                max = Math.max(max, player.getMaxVolume());
            }
            return max;
        }
    }

    /**
     * The loudest player's share of its own maximum, on the zone's scale. For one player this is
     * its volume.
     */
    public int getVolume() {
        synchronized (mManager) {
            double loudest = 0;
            for (Player player : mPlayers) {
                loudest = Math.max(loudest, player.getVolume() / (double) player.getMaxVolume());
            }
            return (int) Math.round(loudest * getMaxVolume());
        }
    }

    /**
     * Scales every player by level / getVolume(), so the loudest ends at level and the others keep
     * their balance. From silence, every player goes to the same share of its maximum.
     */
    public Error setVolume(int level) {
        synchronized (mManager) {
            int max = getMaxVolume();
            if (level < 0 || level > max) {
                return Error.INVALID_ARGUMENT;
            }
            int current = getVolume();
            for (Player player : mPlayers) {
                double volume = current == 0 ? level * player.getMaxVolume() / (double) max
                        : player.getVolume() * level / (double) current;
                player.setVolume((int) Math.round(volume));
            }
            return Error.NONE;
        }
    }

    public boolean isVolumeEnabled() {
        return true;
    }

    /**
     * A stopped zone starts its current item again; a paused one resumes.
     */
    public Error play() {
        synchronized (mManager) {
            if (mPlaylist.getCurrentItem() == null) {
                return Error.INVALID_STATE;
            }
            if (mState == PlayerState.STOPPED) {
                startItem(mPlaylist.getIndexPlaying());
            } else if (mState == PlayerState.PAUSED) {
                setState(PlayerState.PLAYING);
            }
            return Error.NONE;
        }
    }

    public Error pause() {
        synchronized (mManager) {
            if (mPlaylist.getCurrentItem() == null) {
                return Error.INVALID_STATE;
            }
            if (mState == PlayerState.PLAYING || mState == PlayerState.BUFFERING) {
                setState(PlayerState.PAUSED);
            }
            return Error.NONE;
        }
    }

    public Error stop() {
        synchronized (mManager) {
            mPosition = 0;
            if (mState != PlayerState.STOPPED) {
                setState(PlayerState.STOPPED);
            }
            return Error.NONE;
        }
    }

    public Error next() {
        synchronized (mManager) {
            int next = mPlaylist.nextIndex();
            if (next < 0) {
                return Error.INVALID_STATE;
            }
            startItem(next);
            return Error.NONE;
        }
    }

    /**
     * Past the first three seconds of an item this starts it again, otherwise it goes back one.
     */
    public Error previous() {
        synchronized (mManager) {
            if (mPosition > 3000 && mPlaylist.getCurrentItem() != null) {
                startItem(mPlaylist.getIndexPlaying());
                return Error.NONE;
            }
            return forcePrevious();
        }
    }

    public Error forcePrevious() {
        synchronized (mManager) {
            int previous = mPlaylist.previousIndex();
            if (previous < 0) {
                return Error.INVALID_STATE;
            }
            startItem(previous);
            return Error.NONE;
        }
    }

    public Error setPlayerPosition(int position) {
        synchronized (mManager) {
            if (position < 0) {
                return Error.INVALID_ARGUMENT;
            }
            if (mPlaylist.getCurrentItem() == null) {
                return Error.INVALID_STATE;
            }
            mPosition = position;
            setState(mState);
            return Error.NONE;
        }
    }

    public Error updatePlaylist(List<MediaItem> items, int index, String userData) {
        return mPlaylist.replace(items, index, userData);
    }

    /**
     * Makes the item at index current from its start, BUFFERING first and PLAYING a moment later
     * unless something else happened to the zone meanwhile.
     */
    void startItem(int index) {
        mPlaylist.setIndex(index);
        mPosition = 0;
        setState(PlayerState.BUFFERING);
        final int start = ++mStartCount;
        mManager.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (mManager) {
                    if (start == mStartCount && mState == PlayerState.BUFFERING) {
                        setState(PlayerState.PLAYING);
                    }
                }
            }
        }, BUFFERING_MS);
    }

    void setState(final PlayerState state) {
        mState = state;
        mManager.raise(listener -> listener.onZonePlayerStateChanged(this, state));
    }

    void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Zone && mId.equals(((Zone) other).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
