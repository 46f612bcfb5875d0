/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): one simulated speaker,
 * read from speakers.txt. Players compare equal by id.
 */
package com.qualcomm.qce.allplay.controllersdk;

public class Player {
    private final PlayerManager mManager;
    private final String mId;
    private final String mDisplayName;
    private final int mMaxVolume;
    final boolean mPartyModeEnabled;
    final boolean mInterruptible;
    private int mVolume;

    Player(PlayerManager manager, String id, String displayName, int maxVolume, boolean partyModeEnabled, boolean interruptible) {
        mManager = manager;
        mId = id;
        mDisplayName = displayName;
        mMaxVolume = maxVolume;
        mPartyModeEnabled = partyModeEnabled;
        mInterruptible = interruptible;
        mVolume = maxVolume / 2;
    }

    public String getID() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getMaxVolume() {
        return mMaxVolume;
    }

    public int getVolume() {
        synchronized (mManager) {
            return mVolume;
        }
    }

    /**
     * Every accepted request is answered with onPlayerVolumeStateChanged, as the speaker reports
     * its volume back.
     */
    public Error setVolume(final int volume) {
        synchronized (mManager) {
            if (volume < 0 || volume > mMaxVolume) {
                return Error.INVALID_ARGUMENT;
            }
            mVolume = volume;
            mManager.raise(listener -> listener.onPlayerVolumeStateChanged(this, volume));
            return Error.NONE;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Player && mId.equals(((Player) other).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
