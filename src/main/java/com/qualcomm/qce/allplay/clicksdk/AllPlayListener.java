package com.qualcomm.qce.allplay.clicksdk;

/**
 * Receives the controller's changes of player selection and availability.
 */
public interface AllPlayListener {
    /**
     * Called when AllPlay players become available, or none is left.
     *
     * @param isAvailable true if at least one player is available
     */
    void onAllPlayAvailabilityChanged(boolean isAvailable);

    /**
     * Called in local player mode when playback is handed back to this device.
     *
     * @param streamInfo the stream that was playing on the lost or deselected player
     */
    void onLocalPlayerSelected(AllPlayStreamInfo streamInfo);

    /**
     * Called without local player mode when the selected player is lost.
     *
     * @param streamInfo the stream that was playing on the lost player
     */
    void onAllPlayPlayerLost(AllPlayStreamInfo streamInfo);

    /**
     * Called when the selection moves from one AllPlay player to another.
     *
     * @param player the player now selected
     * @param streamInfo the stream that was playing on the previous player
     * @return the stream to play on the new player
     */
    AllPlayStreamInfo onAllPlayPlayerChanged(AllPlayPlayer player, AllPlayStreamInfo streamInfo);

    /**
     * Called on a controller error such as {@link AllPlayError#PLAYER_OFFLINE}.
     *
     * @param error the error
     */
    void onError(AllPlayError error);

    /**
     * Called when the player selected last time is found again.
     *
     * @param player the player, already holding the remembered zone
     * @param streamInfo the stream on that zone
     * @return true to reconnect to it, false to forget it
     */
    boolean shouldConnectToLastSelectedPlayer(AllPlayPlayer player, AllPlayStreamInfo streamInfo);

    /**
     * Called when an AllPlay player is selected while playback was local.
     *
     * @param player the player now selected
     * @return the stream to play on it, or null to load its own playlist
     */
    AllPlayStreamInfo onAllPlayPlayerSelected(AllPlayPlayer player);
}
