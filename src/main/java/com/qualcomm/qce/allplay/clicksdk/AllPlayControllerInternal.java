package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.IControllerEventListener;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.OnboardingState;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;
import com.qualcomm.qce.allplay.controllersdk.UserPassword;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

/**
* Handles communication to the players over the network with the ControllerSDK.
* Used for bridging calls among AllPlayController, AllPlayButtonView and AllPlayPlayer.
*/
class AllPlayControllerInternal implements IControllerEventListener {
    private static final String LOG_TAG = "AllPlayController";

    /**
     * Shared preference key for AllPlay file
     */
    private final String PREF_ALLPLAY = "prefAllPlay";
    /**
     * Shared preference key for last selected device
     */
    private final String PREF_SELECTED_DEVICE = "selectedDevice";
    /**
     * Defines an interface to be implemented for a listener to zone changes.
     */
    interface ControllerEventListener {
        /**
         * This method is called by the AllPlayControllerInternal when a player is added, removed,
         * modified (name change, group status, etc.).
         * @param zone the {@link Zone} (if any)
         */
        public void onZoneChanged(Zone zone);
        /**
         * This method is called by the AllPlayControllerInternal the current zone's playlist change
         * happens.
         */
        public void onZoneCurrentlyPlayingItemChanged();
        /**
         * This method is called by the AllPlayControllerInternal the current zone's player state
         * change happens.
         */
        public void onZonePlayerStateChanged();
        /**
         * This method is called by the AllPlayControllerInternal when a change in player's
         * interruptible attribute occurs.
         * @param player the {@code Player} that was updated
         * @param interruptible the new interruptible flag
         */
        public void onPlayerInterruptibleChanged(Player player, boolean interruptible);
        /**
         * This method is called by the AllPlayControllerInternal when a change in player's
         * volume attribute occurs.
         * @param player the {@code Player} that was updated
         */
        public void onPlayerVolumeChanged(Player player);
        /**
         * This method is called by the AllPlayControllerInternal when a change in player's
         * volume enabled attribute occurs.
         * @param player the {@code Player} that had its volume enabled status updated
         * @param enabled indicates if the player is volume enabled
         */
        public void onPlayerVolumeEnabledChanged(Player player, boolean enabled);

        /**
         * This method is called by the AllPlayControllerInternal when we have a change in player's party mode enabled attribute.
         * @param player the {@code Player} that was changed its party mode enabled flag
         * @param enabled indicates if the player is currently party mode enabled
         */
        public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled);

        /**
         * This method is called by the AllPlayControllerInternal when we have a change in player's live input source .
         * @param player the {@code Player} that was changed its live input source, if any, to NULL
         * @param inputSelector Live input channel
         */
        public void onPlayerInputSelectorChanged(Player player, String inputSelector);

        /**
         * This method is called when the main zone mapping changes
         * @param zones Available zones and their properties
         */
        public void onZoneListChanged(List<Zone> zones);
    }

    private static volatile boolean sInitialized; //TRUE when class is initialized
    private static AllPlayControllerInternal sInstance; //AllPLayControllerInternal singleton reference

    private AllPlayPlayer mAllPlayPlayer; //AllPlay Player singleton
    private AllPlayMediaItem mPreviousItem; //The prior media item played
    private boolean mAllPlayPlayerAvailable = false; //Indicates there is an AllPlay player available

    ////////////////////////////////
    // Player Manager
    ////////////////////////////////
    private PlayerManager mPlayerManager; //The ControllerSDK object used for controlling players

    private boolean mHaveLocalPlayerMode = true; //Instructs AllPlayButtonView to hide when local player is selected, or a remote one is available
    private String mAllPlayApplicationName;
    /**
     * While true, zone add, remove and membership callbacks skip their reselection and reconnect
     * logic.
     */
    private Boolean mGroupOperation = false; //Used to synchronize group create/edit operations
    private final Object mGroupOperationLock = new Object(); //Guards mGroupOperation


    ///////////////////////////
    // Monitors changes to zones
    ///////////////////////////
    private Vector<ControllerEventListener> mControllerEventListeners;

    /**
     * Keys are the player IDs of the zone to reconnect to, parsed from the stored preference.
     */
    private Map<String, Boolean> mRestoredZoneMap; // Cached selected device name
    /**
     * Keys are the player IDs of the currently selected zone.
     */
    private Map<String, Boolean> mSelectedZoneMap; // Cached selected device name
    /**
     * Starts at -1, so the first comparison against a real playlist index always reports a change.
     */
    private int mPreviousIndex = -1; // Last index that was playing, used in updateItem()
    private AllPlayListener mAllPlayListener;
    private boolean mAnimationStarted = false; // Animation state flag
    private Timer mAnimationTimer; // Stops a started animation after a while
    private boolean mCurrentZoneRemoved = false; // The current zone was removed
    private Context mContext; //The application's context bridged from the AllPlayController class

    private AllPlayControllerInternal() {
        this.mControllerEventListeners = new Vector<ControllerEventListener> ();

        // Save player mapping to detect reconnect
        this.mRestoredZoneMap = Collections.synchronizedMap(new HashMap<String, Boolean> (  ));
        this.mSelectedZoneMap = Collections.synchronizedMap(new HashMap<String, Boolean> (  ));
    }

    /**
    * Returns a singleton for communicating with ControllerSDK
     *
     * @return AllPlayControllerInternal instance
     */
    static AllPlayControllerInternal getInstance() {
        // The check is repeated inside the lock, so two threads that both saw it unset cannot both
        // create an instance.
        if ( !sInitialized ) {
            synchronized ( AllPlayControllerInternal.class) {
                if ( !sInitialized ) {
                    Log.d( LOG_TAG, "AllPlayControllerInternal created." );
                    AllPlayControllerInternal.sInstance = new AllPlayControllerInternal();
                    sInitialized = true;
                }
            }
        }

        return AllPlayControllerInternal.sInstance;
    }

    /**
    * Event handler invoked whenever a zone has been discovered.
    *
    * @param zone the newly discovered zone
    */
    @Override
    public void onZoneAdded(final Zone zone) {
        Log.d( LOG_TAG, "onZoneAdded(" + ( zone != null ? zone.getDisplayName() : "" ) + ")" );
        // While createZone or editZone is running, zone events do not reselect or reconnect zones,
        // since those methods switch the current zone themselves. The icon is still updated below.
        synchronized ( this.mGroupOperationLock ) {
            if ( !this.mGroupOperation ) {
                Zone currentZone = this.mAllPlayPlayer.getZone();

                // A newly found zone object whose players match the stored selection replaces the
                // current zone object. Failing that, a zone matching the restore set may trigger a
                // reconnect.
                if ( currentZone != null && !zone.equals( currentZone ) && this.isSelectedZone( zone ) ) {
                    this.mAllPlayPlayer.setZone( zone );
                    this.mAllPlayPlayer.onPlayerStateChanged();
                }
                else if ( this.isRestoredZone( zone ) ) {
                    this.checkToHandleReconnect( zone );
                }
            }
        }

        this.updateAllPlayIcon();
    }

    /**
    * Event handler invoked whenever a zone has been removed.
    *
    * @param zone the recently removed zone
    */
    @Override
    public void onZoneRemoved(final Zone zone) {
        Log.d( LOG_TAG, "onZoneRemoved(" + ( zone != null ? zone.getDisplayName() : "" ) + ")" );
        synchronized ( this.mGroupOperationLock ) {
            if ( !this.mGroupOperation && zone != null && this.mAllPlayPlayer != null ) {
                // Check if the current player is the one removed
                Zone nCurrentZone = this.mAllPlayPlayer.getZone();
                if ( nCurrentZone != null && nCurrentZone.equals( zone ) ) {
                    // The flag must be set before notifyAllPlayPlayerLost runs. That call ends
                    // with saveLastSelectedZone(null), and the flag makes that save skip once.
                    // This keeps the stored selection on disk, so the player can be picked up
                    // again when it reappears.
                    this.mCurrentZoneRemoved = true;
                    // Turns the removed zone's player IDs into the restore set. When a zone with
                    // those players shows up again, onZoneAdded routes it to
                    // checkToHandleReconnect.
                    this.parseRestoredString( this.getZoneString( zone ) );
                    // killPlayback is true here, so the remote playlist is neither cleared nor
                    // stopped. The listener gets PLAYER_OFFLINE and a stream marked as paused.
                    this.notifyAllPlayPlayerLost(true, false);
                }
            }
        }

        this.updateAllPlayIcon();
    }

    /**
    * Checks if the current item has changed.
    *
    * @return true if the current item has changed, otherwise false
    */
    private boolean updateItem() {
        // Check if the item has changed
        AllPlayMediaItem nItem = this.mAllPlayPlayer.getCurrentItem();

        // A change counts when the item became null or differs from the previous one. A change
        // from null to an item is left to the index check below. Starting with a previous index of
        // -1, the first item at index 0 reports 0 != -1 and counts as changed.
        boolean bItemChanged = ( nItem == null && this.mPreviousItem != null ) ||
            ( this.mPreviousItem != null && ( nItem != null && !nItem.getMediaItem().equals( this.mPreviousItem.getMediaItem() ) ) );
        boolean bIndexChanged = this.mPreviousIndex != this.mAllPlayPlayer.getCurrentPlaylistIndex();

        // Set previous item and index
        this.mPreviousItem = nItem;
        this.mPreviousIndex = this.mAllPlayPlayer.getCurrentPlaylistIndex();

        return bItemChanged || bIndexChanged;
    }

    /**
    * Stop the PlayerManager service.
    */
    void stop() {
        synchronized( AllPlayControllerInternal.class ) {
            if ( mPlayerManager != null ) {
                mPlayerManager.stop();
            }
        }
    }

    /**
    * Start the PlayerManager service.
    */
    void start() {
        synchronized( AllPlayControllerInternal.class ) {
            Thread start = new Thread() {
                /**
                 * This method is invoked when the Thread starts, initializing the
                 * {@link com.qualcomm.qce.allplay.controllersdk.PlayerManager PlayerManager}
                 * and updating the AllPlay icon.
                 */
                @Override
                public void run() {
                    AllPlayControllerInternal.this.initPlayTo();
                    AllPlayControllerInternal.this.updateAllPlayIcon();
                }
            };

            start.start();
        }
    }

    /**
    * Checks whether the PlayerManger has been started.
    *
    * @return true if the PlayerManager is started, else false
    */
    boolean isStarted() {
        if ( null == mPlayerManager ) {
            return false;
        }
        return mPlayerManager.isStarted();
    }

    /**
    * Checks whether the PlayerManger is in standby.
    *
    * @return true if the PlayerManager is in standby, else false
    */
    boolean isStandby() {
        if ( null == mPlayerManager ) {
            return false;
        }
        return mPlayerManager.isStandby();
    }

    /**
    * Enters standby mode, leading to objects and threads being cleaned up.
    */
    void setStandby( boolean standby ) {
        if ( mPlayerManager != null ) {
            mPlayerManager.setStandby( standby );
        }
    }

    /**
    * An event handler invoked whenever the player has changed its state.
    *
    * @param zone the zone of the player that sends the notification
    * @param playerState the new player state
    */
    @Override
    public void onZonePlayerStateChanged(Zone zone, PlayerState playerState) {
        Log.d( LOG_TAG, "onPlayerStateChanged() zone = " + zone.getDisplayName() + ", playerState = " + playerState );
        boolean bIsCurrentPlayer = false;

        // Check if current player is alive
        Zone nCurrentZone = this.mAllPlayPlayer.getZone();
        if ( nCurrentZone != null && nCurrentZone.equals( zone ) ) {
            bIsCurrentPlayer = true;

            // Any state other than buffering or transitioning ends the busy animation on the
            // buttons.
            if ( playerState != PlayerState.BUFFERING && playerState != PlayerState.TRANSITIONING ) {
                this.stopAnimation();
            }

            Playlist nPlaylist = nCurrentZone.getPlaylist();
            // If another controller owns the zone's playlist, this event changes nothing locally.
            if ( nPlaylist == null || !nPlaylist.isMine() ) {
                Log.d( LOG_TAG, "onPlayerStateChanged() playlist is not 'mine' anymore, do nothing." );
                return;
            }

            boolean bWasNotValid = !this.mAllPlayPlayer.isValidPlaylist();

            this.mAllPlayPlayer.checkValid();
            // This is true only when the playlist was valid before checkValid() and is invalid
            // after it. The interruption is therefore reported once, on the change, and not on
            // every later state event.
            if ( bWasNotValid != !this.mAllPlayPlayer.isValidPlaylist() && !this.mAllPlayPlayer.isValidPlaylist() ) {
                this.mAllPlayPlayer.onPlayerPlayBackInterrupted();
            }

            if ( !this.mAllPlayPlayer.isValidPlaylist() ) {
                return;
            }

            // Update item
            boolean bItemUpdated = false;
            if ( this.updateItem() ) {
                this.mAllPlayPlayer.onPlayerCurrentlyPlayingItemChanged();
                synchronized( this.mControllerEventListeners ) {
                    for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                        ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                        if ( cel != null ) {
                            cel.onZoneCurrentlyPlayingItemChanged();
                        }
                    }
                }

                bItemUpdated = true;
            }

            // Transitioning is reported upward as buffering and starts the busy animation.
            if ( playerState == PlayerState.TRANSITIONING || playerState == PlayerState.BUFFERING ) {
                playerState = PlayerState.BUFFERING;
                this.startAnimation();
            }

            if ( playerState != PlayerState.TRANSITIONING || bItemUpdated ) {
                this.mAllPlayPlayer.onPlayerStateChanged();
            }
        }

        // Listeners hear plain state changes only for zones other than the current one. Changes to
        // the current zone reach them through the item-changed callback.
        if ( !bIsCurrentPlayer ) {
            synchronized( this.mControllerEventListeners ) {
                for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                    ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                    if ( cel != null ) {
                        cel.onZonePlayerStateChanged();
                    }
                }
            }
        }
    }

    /**
    * An event handler invoked whenever the playlist has changed its state.
    *
    * @param playList the playlist involved in the change
    */
    @Override
    public void onPlaylistChanged( Playlist playList ) {
        Zone nCurrentZone = this.mAllPlayPlayer.getZone();

        if (nCurrentZone != null && playList != null)
        {
            // Playlist events from zones other than the current one are ignored.
            if(!nCurrentZone.equals(playList.getZone()))
            {
                return;
            }

            this.mAllPlayPlayer.checkValid();
            // If another controller took the playlist, the cache is dropped and playback is
            // reported as interrupted. An owned empty playlist clears the cache, and a non-empty
            // one is reloaded asynchronously.
            if ( !playList.isMine() ) {
                this.mAllPlayPlayer.clearPlaylistCache();
                this.mAllPlayPlayer.onPlayerPlayBackInterrupted();
            }
            else {
                if ( playList.size() == 0 ) {
                    this.mAllPlayPlayer.clearPlaylistCache();
                    this.mAllPlayPlayer.onPlayerPlaylistChanged();
                }
                else {
                    this.mAllPlayPlayer.loadPlaylistCacheAsync( true );
                }
            }
        }
    }

    /**
    * An event handler invoked whenever the player has changed.
    *
    * @param player the player involved in the change
    * @param volumeState the new volume
    */
    @Override
    public synchronized void onPlayerVolumeStateChanged(Player player, int volumeState) {
        Zone nCurrentZone = this.mAllPlayPlayer.getZone();
        if(player == null || nCurrentZone == null)
        {
            return;
        }

        // Volume events are forwarded only for players in the current zone.
        if(!nCurrentZone.getPlayers().contains(player))
        {
            return;
        }

        this.mAllPlayPlayer.onPlayerVolumeChanged();

        synchronized( this.mControllerEventListeners ) {
            for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                if ( cel != null ) {
                    cel.onPlayerVolumeChanged(player);
                }
            }
        }
    }

    /**
    * An event handler invoked whenever the playback encounters an error.
    *
    * @param zone the zone involved in the error
    * @param index the faulty item, or -1
    * @param error a {@code com.qualcomm.qce.allplay.controllersdk.Error} instance describing the problem
    * @param errorDescription a human-readable description of the error
    */
    @Override
    public void onZonePlaybackError( Zone zone, int index, com.qualcomm.qce.allplay.controllersdk.Error error, String errorDescription ) {
        Zone nCurrentZone = this.mAllPlayPlayer.getZone();

        if ( nCurrentZone == null || !nCurrentZone.equals( zone ) ) {
            return;
        }

        Playlist nPlaylist = nCurrentZone.getPlaylist();
        if (nPlaylist == null || !nPlaylist.isMine()) {
            // Do nothing!
            return;
        }

        // An index of -1 marks an error not tied to an item, and such errors are not forwarded.
        if ( index >= 0 ) {
            Log.d( LOG_TAG, "onZonePlaybackError(" + zone.getDisplayName() + ", index=" + index + " error=" + error.toString() + " description=" + errorDescription + ")" );
            this.mAllPlayPlayer.onPlayerPlaybackError( index, AllPlayUtils.fromPlayToError( error ), errorDescription );
        }
    }

    /**
    * Event handler invoked whenever the list of players of a zone changes.
    *
    * @param zone the zone involved in the change
    */
    @Override
    public void onZonePlayersListChanged(Zone zone) {
        Log.d( LOG_TAG, "onZonePlayersListChanged(" + zone.getDisplayName() + ")" );
        synchronized( this.mGroupOperationLock ) {
            if ( !this.mGroupOperation ) {
                // Store the zone if it's the current zone
                Zone nCurrentZone = this.mAllPlayPlayer.getZone();

                // Membership of the current zone changed, so the stored selection is rebuilt from
                // the new player set. This keeps isSelectedZone matching after the change.
                if ( nCurrentZone != null && zone.equals( nCurrentZone ) ) {
                    this.parseSelectedString( this.getZoneString( zone ) );
                    this.mAllPlayPlayer.setZone( zone );
                    this.mAllPlayPlayer.onPlayerStateChanged();
                }
                else if ( this.isRestoredZone( zone ) ) {
                    this.checkToHandleReconnect( zone );
                }
            }
        }

        synchronized( this.mControllerEventListeners ) {
            for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                if ( cel != null ) {
                    cel.onZoneChanged( zone );
                }
            }
        }

        this.updateAllPlayIcon();
    }

    /**
    * Checks whether a zone is restored and notifies the player if so.
    *
    * @param zone the restored zone
    */
    private void checkToHandleReconnect(final Zone zone) {
        if ( zone.getPlaylist() != null && zone.getPlaylist().isMine() ) {

            handleReconnect(zone);
        }
    }

    /**
    * An event handler invoked whenever the ID of a zone changes.
    *
    * @param zone the zone involved in the change
    * @param oldZoneID the old ID of the zone before the change
    */
    @Override
    public void onZoneIDChanged( Zone zone, String oldZoneID ) {
        Log.d( LOG_TAG, "onZoneIDChanged(" + zone.getDisplayName() + "), new id=" + zone.getID() + " and old id=" + oldZoneID );
        // Store the zone if it's the current zone
        Zone nCurrentZone = this.mAllPlayPlayer.getZone();
        // Matching is done on the old ID, since the current zone still reports the ID it had
        // before the change.
        if ( nCurrentZone != null && nCurrentZone.getID().equals( oldZoneID ) ) {
            this.mAllPlayPlayer.setZone( zone );
            this.mAllPlayPlayer.onPlayerStateChanged();
        }

        synchronized( this.mControllerEventListeners ) {
            for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                if ( cel != null ) {
                    cel.onZoneChanged( zone );
                }
            }
        }

        this.updateAllPlayIcon();
    }

    /**
    * An event handler invoked whenever the name has changed property.
    *
    * @param player the player involved in the change
    * @param name the new name of the player
    */
    @Override
    public void onPlayerDisplayNameChanged( Player player, String name ) {
        Log.d( LOG_TAG, "onPlayerDisplayNameChanged " + name );
        Iterator<Zone> it = this.mPlayerManager.getAvailableZones().iterator();
        while ( it.hasNext() ) {
            Zone zone = it.next();
            // Only the first zone containing the renamed player is reported.
            if ( zone.getPlayers().contains( player ) ) {
                // Raise event to zone managers
                synchronized( this.mControllerEventListeners ) {
                    for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                        ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                        if ( cel != null ) {
                            cel.onZoneChanged( zone );
                        }
                    }
                }

                break;
            }
        }
    }

    /**
    * An event handler invoked when the zone's controls are enabled.
    *
    * @param zone the zone involved in the change
    */
    @Override
    public void onZoneControlsEnabledChanged( Zone zone ) {
    }

    /**
    * Gets a list of available zones from the PlayerManager.
    *
    * @return a {@code List} of {@link Zone} objects
    */
    List<Zone> getAvailableZones() {
        List<Zone> listZones = new ArrayList<Zone>();

        if ( this.mPlayerManager != null ) {
            listZones.addAll( this.mPlayerManager.getAvailableZones() );
        }

        return listZones;
    }

    /**
    * Gets a list of party-enabled players.
    *
    * @return the list of party-enabled players, or an empty list if no such players exist
    */
    List<Player> getPartyModeEnabledPlayers() {
        List<Player> listPlayers = new ArrayList<Player>();

        if ( this.mPlayerManager != null ) {
            listPlayers.addAll( this.mPlayerManager.getPartyModeEnabledPlayers() );
        }

        return listPlayers;
    }

    /**
    * Display a proper icon to represent AllPlayController.
    */
    void updateIcon( final AllPlayButtonView view ) {
        // Posted to the view's thread, because the view is changed from SDK callback threads.
        view.post(
            new Runnable() {
                @Override
                public void run() {
                    boolean bPlayerEnabled = false;

                    // Check if any AllPlay player is connected anywhere to update icon state
                    if ( mPlayerManager == null || !mPlayerManager.isStarted() || mPlayerManager.getAvailableZones().size() <= 0 ) {
                        // There are no available players
                        if (AllPlayControllerInternal.this.mAllPlayPlayerAvailable) {
                            AllPlayControllerInternal.this.mAllPlayPlayerAvailable = false;

                            if (AllPlayControllerInternal.this.mAllPlayListener != null) {
                                AllPlayControllerInternal.this.mAllPlayListener.onAllPlayAvailabilityChanged(false);
                            }
                        }
                    }
                    else {
                        if (!AllPlayControllerInternal.this.mAllPlayPlayerAvailable) {
                            AllPlayControllerInternal.this.mAllPlayPlayerAvailable = true;

                            // There are available players now
                            if (AllPlayControllerInternal.this.mAllPlayListener != null) {
                                AllPlayControllerInternal.this.mAllPlayListener.onAllPlayAvailabilityChanged(true);
                            }
                        }
                    }

                    // The button hides itself with no players only in local player mode.
                    if (AllPlayControllerInternal.this.mHaveLocalPlayerMode) {
                        view.setVisibility(AllPlayControllerInternal.this.mAllPlayPlayerAvailable ? View.VISIBLE : View.GONE);
                    }

                    // Check if we have selected AllPlay player. The zone is read once, as another
                    // thread may clear it.
                    final Zone selectedZone = AllPlayControllerInternal.this.mAllPlayPlayer != null ? AllPlayControllerInternal.this.mAllPlayPlayer.getZone() : null;
                    if ( selectedZone != null ) {
                        bPlayerEnabled = true;
                        Playlist pList = selectedZone.getPlaylist();
                        if (pList != null && pList.isMine()) {
                            PlayerState playerState = selectedZone.getPlayerState();
                            // Transitioning starts the animation, other states except buffering
                            // stop it, and buffering leaves it as it is.
                            if (playerState == PlayerState.TRANSITIONING) {
                                view.startAnimation();
                            }
                            else if (playerState != PlayerState.BUFFERING) {
                                view.stopAnimation();
                            }
                        }
                    }

                    // No selected zone means the button shows that no player is active.
                    if ( !bPlayerEnabled ) {
                        view.onPlayerChanged(false);
                    }

                    synchronized ( AllPlayControllerInternal.this.mControllerEventListeners ) {
                        for ( int nIndex = 0; nIndex < AllPlayControllerInternal.this.mControllerEventListeners.size(); ++nIndex ) {
                            ControllerEventListener cel = AllPlayControllerInternal.this.mControllerEventListeners.get( nIndex );
                            if ( cel != null ) {
                                cel.onZoneListChanged(AllPlayControllerInternal.this.mPlayerManager.getAvailableZones());
                            }
                        }
                    }
                }
            } );
    }

    /**
    * Marks a {@code Zone} as the current.
    *
    * @param zone the zone that will marked as "current"
    * @param resetPlaylist indicates how the current {@code Zone}'s playlist will be handled (if there is one)
    */
    void setCurrentZone( Zone zone, boolean resetPlaylist ) {
        Log.d( LOG_TAG, "setCurrentZone(" + ( zone != null ? zone.getDisplayName() : "" ) + ")" );
        // A null zone returns to the local player or reports loss. resetPlaylist becomes the
        // clearPlaylist flag.
        if ( zone == null ) {
            this.notifyAllPlayPlayerLost( false, resetPlaylist );
            return;
        }

        Zone nCurrentZone = this.mAllPlayPlayer.getZone();
        // Selecting the zone that is already current does nothing.
        if ( !zone.equals( nCurrentZone ) ) {
            AllPlayStreamInfo streamInfo = null;

            if ( nCurrentZone == null ) {
                streamInfo = this.switchToAllPlayPlayerFromLocalPlayer( zone );
            }
            else {
                // Moving between two AllPlay zones carries the current stream over. The listener
                // then returns the stream to play on the new zone.
                streamInfo = this.setupStreamInfo( nCurrentZone, this.mAllPlayPlayer.getPlaylist() );
                streamInfo = this.switchToAllPlayPlayerFromAllPlayPlayer( zone, streamInfo );
            }

            this.switchToAllPlayPlayer( zone, streamInfo, false );
        }
    }

    /**
    * Checks whether the AllPLay player is selected
    *
    * @return true if the current AllPlay player is selected, else false
    */
    boolean isAllPlayPlayerSelected() {
        if ( this.mAllPlayPlayer == null ) {
            return false;
        }

        return this.mAllPlayPlayer.getZone() != null;
    }

    /**
    * Retrieves the AllPlay player instance
    *
    * @return this class's {@code AllPlayPlayer} member
    */
    AllPlayPlayer getAllPlayPlayer() {
        return this.mAllPlayPlayer;
    }

    /**
    * Initializes AllPlayControllerInternal with an application {@code Context}
    *
    * @param context the {@code Context} that AllPlayControllerInternal is initialized with
    */
    void init(Context context) {
        this.mHaveLocalPlayerMode = true;
        this.mContext = context;
        this.mAllPlayPlayer = AllPlayPlayer.getInstance();
    }

    /**
    * Checks whether there is a local player mode available.
    *
    * @return true if there is a local player mode available
    */
    boolean haveLocalPlayerMode() {
        return this.mHaveLocalPlayerMode;
    }

    /**
    * Registers an {@code AllPlayListener} instance to this class's private instance.
    *
    * @param listener the {@code AllPlayListener} instance that will be registered
    */
    void setAllPlayListener( AllPlayListener listener ) {
        this.mAllPlayListener = listener;
    }

    /**
    * Creates an AllPlay application name with the device's unique identifier attached.
    *
    * @param appName the name to use for the application, to which the unique identifier will be appended
    */
    void setApplicationName(String appName) {
        String androidId = Settings.Secure.getString(this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to a random UUID when ANDROID_ID is missing. That fallback is not stored, so
        // later calls produce a different name. The result looks like "appName-<id>".
        if (null == androidId || 0 == androidId.length()) {
            androidId = UUID.randomUUID().toString();
        }
        this.mAllPlayApplicationName = appName.concat("-".concat(androidId));
    }

    /**
    * Sets whether the AllPlay controller is in local player mode.
    *
    * @param haveLocalPlayer true if the AllPlay controller will be in local player mode, else false
    */
    void setHaveLocalPlayer(boolean haveLocalPlayer) {
        this.mHaveLocalPlayerMode = haveLocalPlayer;
    }

    /**
    * Returns the AllPlay application name
    *
    * @return {@code String} value of the application name the AllPlay controller was created with
    */
    String getApplicationName() {
        return this.mAllPlayApplicationName;
    }

    /**
    * Creates an AllPlay zone with multiple players.
    *
    * @param players a {@code List} of {@link Player} objects in the new zone
    *
    * @return true if the zone was created, else false
    */
    boolean createZone( List<Player> players ) {
        if ( players == null || players.size() == 0 ) {
            return false;
        }

        // Raised for the whole regroup, so that zone callbacks fired by the SDK in the meantime
        // skip their reselection logic.
        synchronized ( this.mGroupOperationLock ) {
            this.mGroupOperation = true;
        }

        Zone currentZone = this.mAllPlayPlayer.getZone();

        boolean bZoneReplaceCondition = false;
        if ( currentZone != null ) {
            // The current playback moves to the new group only when that group contains every
            // player of the current zone.
            bZoneReplaceCondition = players.containsAll( currentZone.getPlayers() );
        }

        Player leader = null;
        if ( currentZone != null ) {
            leader = currentZone.getLeadPlayer();
        }

        // The current lead player stays leader only if it is part of the new group.
        if ( !players.contains( leader ) ) {
            leader = null;
        }

        AllPlayStreamInfo streamInfo = null;
        // The stream must be captured before the zone is detached, because setupStreamInfo reads
        // the current zone.
        if ( bZoneReplaceCondition ) {
            streamInfo = this.setupStreamInfo( currentZone, this.mAllPlayPlayer.getPlaylist() );
            this.mAllPlayPlayer.setZone( null );
        }

        com.qualcomm.qce.allplay.controllersdk.Error result = null;
        if ( leader != null ) {
            // The leader is removed from the caller's list, because the SDK call takes it
            // separately from the other members.
            players.remove( leader );
            result = this.mPlayerManager.createZone( leader, players );
        }
        else {
            result = this.mPlayerManager.createZone( players );
        }

        if ( com.qualcomm.qce.allplay.controllersdk.Error.NONE.equals( result ) ) {
            Log.v( LOG_TAG, "createZone() success" );
            Iterator<Zone> it = this.mPlayerManager.getAvailableZones().iterator();

            while ( it.hasNext() ) {
                final Zone zone = it.next();

                // Finds the resulting zone: the one containing the leader, or one whose players
                // all lie in the requested list. With a leader, the list no longer holds it, so
                // the leader check is what matches.
                if ( ( leader == null || !zone.getPlayers().contains( leader ) ) && !players.containsAll( zone.getPlayers() ) ) {
                    continue;
                }

                if ( bZoneReplaceCondition ) {
                    if ( streamInfo != null ) {
                        this.switchToAllPlayPlayerFromAllPlayPlayer( zone, streamInfo );
                    }

                    saveLastSelectedZone( zone );

                    this.mAllPlayPlayer.onPlayerStateChanged();

                    this.updateAllPlayIcon();
                }
                else {
                    // A new group that did not take over the current zone has its playlist cleared
                    // on a separate thread.
                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            if (zone != null) {
                                zone.getPlaylist().clear();
                            }
                        }
                    } ).start();
                }

                break;
            }
        }
        else {
            Log.e( LOG_TAG, "createZone() error: " + result );
        }

        synchronized ( this.mGroupOperationLock ) {
            this.mGroupOperation = false;
        }

        // Returns true only when the SDK created the zone.
        return com.qualcomm.qce.allplay.controllersdk.Error.NONE.equals( result );
    }

    /**
    * Updates information about an existing AllPlay zone.
    *
    * @param zone the zone that will be updated
    * @param players the lists of players that the updated zone will contain
    *
    * @return true if the zone was edited, else false
    */
    boolean editZone( Zone zone, List<Player> players ) {
        if (null == zone)
        {
            return false;
        }
        boolean bEdited = false;
        synchronized ( this.mGroupOperationLock ) {
            this.mGroupOperation = true;
        }
        // An empty player list deletes the zone. If that zone is the current one, playback first
        // falls back with its playlist cleared.
        if ( players.size() == 0 ) {
            // It's possible we're deleting the currently active zone!
            if ( zone.equals( this.mAllPlayPlayer.getZone() ) ) {
                this.setCurrentZone( null, true );
            }

            com.qualcomm.qce.allplay.controllersdk.Error result = this.mPlayerManager.deleteZone( zone );

            if ( com.qualcomm.qce.allplay.controllersdk.Error.NONE.equals( result ) ) {
                Log.v( LOG_TAG, "editZone() - delete zone successful" );
                bEdited = true;
            }
            else {
                Log.e( LOG_TAG, "editZone() - delete error: " + result );
            }

            synchronized ( this.mGroupOperationLock ) {
                this.mGroupOperation = false;
            }
        }
        else {
            AllPlayStreamInfo streamInfo = null;
            boolean bEditingCurrentZone = false;
            boolean bZoneReplaceCondition = false;

            Zone currentZone = this.mAllPlayPlayer.getZone();
            if ( currentZone != null ) {
                bEditingCurrentZone = zone.equals( currentZone );

                if ( !bEditingCurrentZone ) {
                    bZoneReplaceCondition = players.containsAll( currentZone.getPlayers() );
                }
            }

            // When editing the current zone, its stream is captured and the zone detached. The
            // zone that results from the edit is then attached with that stream.
            if ( bEditingCurrentZone ) {
                streamInfo = this.setupStreamInfo( currentZone, this.mAllPlayPlayer.getPlaylist() );
                this.mAllPlayPlayer.setZone( null );
            }
            else if ( bZoneReplaceCondition ) {
                this.setCurrentZone( null, false );
            }

            com.qualcomm.qce.allplay.controllersdk.Error result = this.mPlayerManager.editZone( zone, players );

            if (com.qualcomm.qce.allplay.controllersdk.Error.NONE.equals(result)) {
                Log.v(LOG_TAG, "editZone - edit zone successful");
                bEdited = true;

                Iterator<Zone> it = this.mPlayerManager.getAvailableZones().iterator();
                while (it.hasNext()) {
                    Zone nextZone = it.next();
                    // Takes the first available zone whose players all lie in the requested list.
                    if (players.containsAll(nextZone.getPlayers())) {
                        if (bEditingCurrentZone) {
                            if (streamInfo != null) {
                                this.switchToAllPlayPlayerFromAllPlayPlayer(nextZone, streamInfo);
                            }

                            this.saveLastSelectedZone(nextZone);

                            this.mAllPlayPlayer.onPlayerStateChanged();

                            this.updateAllPlayIcon();
                        }

                        break;
                    }
                }
            } else {
                Log.e(LOG_TAG, "editZone() edit error: " + result);
            }
            synchronized ( this.mGroupOperationLock ) {
                this.mGroupOperation = false;
            }
        }

        // Returns true only when the SDK edited or deleted the zone.
        return bEdited;
    }

    /**
    * Adds an AllPlay controller listener.
    *
    * @param listener the listener that will be added
    */
    void addControllerEventListener( ControllerEventListener listener ) {
        synchronized( this.mControllerEventListeners ) {
            this.mControllerEventListeners.add( listener );
        }
    }

    /**
    * Removes an AllPlay controller listener.
    *
    * @param listener the listener that will be removed
    */
    void removeControllerEventListener( ControllerEventListener listener ) {
    synchronized( this.mControllerEventListeners ) {
        this.mControllerEventListeners.remove( listener );
    }
    }

    /**
    * Removes all AllPlay control listeners.
    */
    void clearControllerEventListener() {
        synchronized( this.mControllerEventListeners ) {
            this.mControllerEventListeners.clear();
        }
    }

    /**
    * Resets an internal {@code Map} maintaining a mapping between zone and the flags
    * controlling whether the zone was restored.
    */
    void resetRestoredPlayer() {
        this.mRestoredZoneMap.clear();
    }

    /**
    * Initializes the PlayerManager with a {@code Context} used for retrieving
    * previously-selected devices from internal storage.
    */
    private void initPlayTo() {
        if ( mPlayerManager == null ) {
            Log.d( LOG_TAG, "initPlayTo()" );
            this.mPlayerManager = PlayerManager.getInstance(this.mContext);
            this.mPlayerManager.setControllerEventListener( this );
        }

        // The SDK is started only once. On first start, the saved selection is loaded as the
        // restore set. Then the first available zone matching it is offered for reconnect. Zones
        // found later are handled in onZoneAdded.
        if (!mPlayerManager.isStarted()) {
            this.mPlayerManager.start();
            //set the current zone from data saved from disk
            if ( this.mContext != null ) {
                SharedPreferences prefs = this.mContext.getSharedPreferences( PREF_ALLPLAY, Context.MODE_PRIVATE );
                // The stored value is the comma-joined player ID key from getZoneString. A missing
                // key gives "", which leaves the restore set empty.
                String name = prefs.getString( PREF_SELECTED_DEVICE, "" );
                this.parseRestoredString( name );
            }

            // Check if a player reconnect is required
            if (mRestoredZoneMap.size() > 0) {
                Iterator<Zone> it = this.mPlayerManager.getAvailableZones().iterator();
                while (it.hasNext()) {
                    Zone zone = it.next();
                    if ( this.isRestoredZone(zone)) {
                        // We have a match!
                        this.checkToHandleReconnect(zone);
                        break;
                    }
                }
            }
        }
    }

    /**
    * Takes a {@code String} and parses it into a setter for this class's
    * {@link #mRestoredZoneMap mRestoredZoneMap} member variable.
    * @param restoredZone comma-separated player IDs of the restored zone
    */
    private void parseRestoredString(String restoredZone) {
        // The set is always cleared first. A null or empty string leaves it empty, which makes
        // isRestoredZone return false.
        this.mRestoredZoneMap.clear();
        if ( restoredZone == null || restoredZone.length() == 0 ) {
            return;
        }

        String playerArray[] = restoredZone.split( "," );
        for ( int nIndex = 0; nIndex < playerArray.length; ++nIndex ) {
            // Only the keys are read, through containsKey and size. The stored values are not
            // used.
            mRestoredZoneMap.put( playerArray[ nIndex ], false );
        }
    }

    /**
    * Checks whether a specified {@code Zone} matches the cached restored selected zone.
    *
    * @param zone the {@code Zone} that will be compared to the one cached in internal storage
    * @return true if the specified {@code Zone} matches the cached restored selected zone, else false
    */
    private boolean isRestoredZone(Zone zone) {
        if ( zone == null || this.mRestoredZoneMap.size() == 0 ) {
            return false;
        }

        // A zone with no players gives an empty key and never matches.
        String zoneString = this.getZoneString( zone );

        if ( zoneString == null || zoneString.length() == 0 ) {
            return false;
        }

        int nConfirmedPlayers = 0;
        String[] playerArray = zoneString.split( "," );
        for ( int nIndex = 0; nIndex < playerArray.length; ++nIndex ) {
            String id = playerArray[ nIndex ];
            if ( this.mRestoredZoneMap.containsKey( id ) ) {
                ++nConfirmedPlayers;
            }
        }

        // A zone matches when the number of its player IDs found in the stored set equals the size
        // of that set. With stored {A,B}, zone "A,B,C," counts 2 and matches, while zone "A,"
        // counts 1 and does not. So any zone that holds every stored player matches, even if it
        // has extra players.
        if ( nConfirmedPlayers == this.mRestoredZoneMap.size() ) {
            return true;
        }

        return false;
    }

    /**
    * Takes a {@code String} and parses it into a setter for this class's
    * {@link #mSelectedZoneMap mSelectedZoneMap} member variable.
    * @param selectedZone comma-separated player IDs of the selected zone
    */
    private void parseSelectedString(String selectedZone) {
        // Cleared first, so an empty key leaves nothing selected and isSelectedZone returns false.
        this.mSelectedZoneMap.clear();
        if ( selectedZone == null || selectedZone.length() == 0 ) {
            return;
        }

        String playerArray[] = selectedZone.split( "," );
        for ( int nIndex = 0; nIndex < playerArray.length; ++nIndex ) {
            this.mSelectedZoneMap.put( playerArray[ nIndex ], false );
        }
    }

    /**
    * Checks whether a specified {@code Zone} matches the cached selected zone.
    *
    * @param zone the {@code Zone} that will be compared to the cached selected zone
    * @return true if the specified {@code Zone} matches the cached selected zone, else false
    */
    private boolean isSelectedZone( Zone zone ) {
        if ( zone == null || this.mSelectedZoneMap.size() == 0 ) {
            return false;
        }

        String zoneString = this.getZoneString( zone );
        if ( zoneString == null || zoneString.length() == 0 ) {
            return false;
        }

        int nConfirmedPlayers = 0;
        String[] playerArray = zoneString.split( "," );
        for ( int nIndex = 0; nIndex < playerArray.length; ++nIndex ) {
            String id = playerArray[ nIndex ];
            if ( this.mSelectedZoneMap.containsKey( id ) ) {
                ++nConfirmedPlayers;
            }
        }

        // Same rule as the restore match. With stored {A,B}, a zone holding A, B and C counts 2
        // and matches, while a zone holding only A does not.
        if ( nConfirmedPlayers == this.mSelectedZoneMap.size() ) {
            return true;
        }

        return false;
    }

    private void updateAllPlayIcon()
    {
        for(int i = 0; i< AllPlayButtonView.getAllPlayButtonViews().size(); i++)
        {
            AllPlayButtonView v = AllPlayButtonView.getAllPlayButtonViews().get(i);
            updateIcon(v);
        }
    }

    private void onPlayerChanged(boolean playerEnabled) {
        for(int i = 0; i< AllPlayButtonView.getAllPlayButtonViews().size(); i++)
        {
            AllPlayButtonView v = AllPlayButtonView.getAllPlayButtonViews().get(i);
            v.onPlayerChanged(playerEnabled);
        }
    }

    private void startAnimation() {
        // The flag stops overlapping starts from scheduling more timers.
        if (this.mAnimationStarted) return;
        // Start animation

        for(int i = 0; i< AllPlayButtonView.getAllPlayButtonViews().size(); i++)
        {
            AllPlayButtonView v = AllPlayButtonView.getAllPlayButtonViews().get(i);
            v.startAnimation();
        }

        this.mAnimationStarted = true;

        // Force animation to stop timer
        this.mAnimationTimer = new Timer();
        // Stops the animation after 15000 ms, that is 15 s, if no state event has stopped it by
        // then.
        this.mAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AllPlayControllerInternal.this.stopAnimation();
            }
        }, 15000);
    }

    private void stopAnimation() {
        // Does nothing unless an animation was started through startAnimation.
        if (this.mAnimationStarted) {
            for(int i = 0; i< AllPlayButtonView.getAllPlayButtonViews().size(); i++)
            {
                AllPlayButtonView v = AllPlayButtonView.getAllPlayButtonViews().get(i);
                v.stopAnimation();
            }
            this.mAnimationStarted =  false;
            this.mAnimationTimer.cancel();
        }
    }

    /**
    * Handles a restored {@code Zone} by notifying the player.
    *
    * @param zone the restored {@code Zone} that is being reconnected over
    */
    private void handleReconnect(Zone zone) {
        Log.d( LOG_TAG, "handleReconnect" );
        // The restore set is cleared before anything else, so a stored selection triggers at most
        // one reconnect attempt. This happens even when the method then returns early for a
        // missing listener.
        this.resetRestoredPlayer();
        if ( this.mAllPlayListener == null || zone == null ) {
            Log.d( LOG_TAG, "handleReconnect returned for empty zone or listener" );
            return;
        }

        this.mAllPlayPlayer.setZone( zone );
        // The cache is loaded before setupStreamInfo, because the stream info takes this player's
        // playlist.
        this.mAllPlayPlayer.loadPlaylistCache( false );


        AllPlayStreamInfo streamInfo = this.setupStreamInfo( zone, this.mAllPlayPlayer.getPlaylist() );

        // The listener decides whether to resume on the remembered zone. If it declines, the zone
        // is detached, the cache is dropped and the stored selection is erased.
        if ( this.mAllPlayListener.shouldConnectToLastSelectedPlayer( this.mAllPlayPlayer, streamInfo ) ) {
            // Save last selected zone
            this.saveLastSelectedZone( zone );


            this.onPlayerChanged(true);

            this.mAllPlayPlayer.onPlayerStateChanged();
            this.mAllPlayPlayer.onPlayerVolumeChanged();
        }
        else {
            // Clear zone and delete resources
            this.mAllPlayPlayer.setZone( null );
            this.mAllPlayPlayer.clearPlaylistCache();

            // Forget last selected zone
            this.saveLastSelectedZone( null );
        }
    }

    /**
    * Called when an AllPlay player is discovered by {@code AllPlayController}.
    *
    * @param zone the discovered {@code Zone}
    */
    public void handleConnectToAvailableAllPlayPlayer( Zone zone ) {
        // Unlike handleReconnect, this attaches the zone without asking the listener.
        this.mAllPlayPlayer.setZone( zone );
        this.mAllPlayPlayer.loadPlaylistCache( false );
        this.saveLastSelectedZone( zone );

        this.onPlayerChanged(true);

        this.mAllPlayPlayer.onPlayerStateChanged();
    }

    /**
    * Constructs an {@code AllPlayStreamInfo} object from a {@code Zone} and {@code AllPlayPlaylist}.
    *
    * @param zone the {@code Zone} to take information from that will be used to construct the {@code AllPlayStreamInfo}
    * @param playlist the {@code AllPlayPlaylist} containing the stream that will be played
    *
    * @return the newly-constructed {@code AllPlayStreamInfo} instance
    */
    private AllPlayStreamInfo setupStreamInfo( Zone zone, AllPlayPlaylist playlist ) {
        AllPlayStreamInfo streamInfo = new AllPlayStreamInfo();

        if ( zone != null ) {
            Playlist zoneList = zone.getPlaylist();
            boolean bPaused = false;

            // The zone's playlist counts only if this controller owns it. It must also be either
            // empty with no current item, or non-empty with a playing index of 0 or more.
            // Otherwise the returned stream info keeps its default values.
            boolean bValid = zoneList != null && zoneList.isMine() &&
                    (
                        ( zoneList.size() == 0 && zoneList.getCurrentItem() == null )
                        || ( zoneList.size() > 0 && zoneList.getIndexPlaying() >= 0 )
                    );

            if ( bValid && zoneList != null ) {
                streamInfo.setPlaylist( playlist );
                streamInfo.setCurrentIndex( zoneList.getIndexPlaying() );
                streamInfo.setPlayerPosition( zone.getPlayerPosition() );
                streamInfo.setAllPlayLoopMode( AllPlayUtils.fromPlayToLoopMode( zoneList.getLoopMode() ) );
                streamInfo.setAllPlayShuffleMode( AllPlayUtils.fromPlayToShuffleMode( zoneList.getShuffleMode() ) );

                switch ( zone.getPlayerState() ) {
                    case STOPPED:
                    case PAUSED:
                        bPaused = true;
                        break;
                    default:
                        break;
                }

                // A stopped or paused zone always gives a paused stream. In any other state, the
                // local player's own paused flag decides.
                streamInfo.setPaused(  bPaused ? true : this.mAllPlayPlayer.isPaused() );
            }
        }

        return streamInfo;
    }

    /**
    * Switches to the AllPlay player with a {@code Zone}, {@code AllPlayStreamInfo},
    * and a flag indicating whether a new playlist is to be loaded.
    *
    * @param zone the zone that will be switched to
    * @param stream the stream info that will be played after switching is complete
    * @param loadPlaylist whether the playlist will be load
    */
    private void switchToAllPlayPlayer(Zone zone, AllPlayStreamInfo stream, boolean loadPlaylist) {
        // Receives a fully configured or at least a minimal stream
        if (zone == null){
            return;
        }
        // Cleared so the save at the end of this method is not skipped.
        this.mCurrentZoneRemoved = false;

        this.onPlayerChanged(true);

        if ( stream == null ) {
            stream = new AllPlayStreamInfo();
        }

        // Plays the given stream directly only when it has items and a current item and no reload
        // was requested. Otherwise the playlist cache is reloaded from the zone.
        if ( !loadPlaylist && stream.getPlaylist().getItems() != null && stream.getCurrentItem() != null ) {
            this.mAllPlayPlayer.play( stream );
        }
        else {
            this.mAllPlayPlayer.loadPlaylistCache( true );
            this.mAllPlayPlayer.onPlayerStateChanged();
        }

        this.saveLastSelectedZone( zone );
    }

    /**
    * Gets the a {@code String} or the unique IDs of the players contained in a {@code Zone}.
    *
    * @param zone the {@code Zone} to derive the {@code String} from
    *
    * @return the string containing the unique IDs of the players in the stream separated by a comma
    */
    private String getZoneString(Zone zone)
    {
        if ( zone == null ) {
            return "";
        }

        // Builds the zone key by appending each player ID followed by a comma, so players A and B
        // give "A,B,". split(",") drops the trailing empty string, so the key splits back to
        // ["A","B"]. A zone with no players gives "", and the matchers treat that as no match.
        String zoneString = "";
        Iterator<Player> it = zone.getPlayers().iterator();
        while ( it.hasNext() ) {
            Player player = it.next();
            zoneString += player.getID() + ",";
        }

        return zoneString;
    }

    /**
    * Cache the last selected {@code Zone} to keep track of the last AllPlay player
    * that was played over.
    *
    * @param zone the last selected AllPlay player to cache
    */
    private void saveLastSelectedZone(Zone zone) {
        // When the current zone was just removed, exactly one save is skipped and the flag is
        // reset. The in-memory selection is dropped, but the preference on disk stays for a later
        // reconnect.
        if (!this.mCurrentZoneRemoved) {
            Log.d(LOG_TAG, "saveLastSelectedZone");

            // Persist zone to save the last selected
            if (mContext == null)
                return;

            String zoneString = getZoneString( zone );
            this.parseSelectedString( zoneString );

            SharedPreferences prefs = mContext.getSharedPreferences(PREF_ALLPLAY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Passing null wipes the whole preference file, not only the selected-device key.
            if (zone == null)
                editor.clear();
            else
                editor.putString(PREF_SELECTED_DEVICE, zoneString);

            // commit() writes to disk synchronously before returning.
            editor.commit();
        } else {
            Log.d(LOG_TAG, "saveLastSelectedZone skipping (currentPlayerRemoved)");
            mCurrentZoneRemoved = false;
            this.mSelectedZoneMap.clear();
        }
    }

    /**
    * Switches to the AllPlayPlayer object from another AllPlayPlayer object.
    *
    * @param zone the Zone that will be switched to
    * @param stream the AllPlayStream to continue playing after the switch completes
    *
    * @return the stream info returned by the listener, or null if no listener is set
    */
    private AllPlayStreamInfo switchToAllPlayPlayerFromAllPlayPlayer(Zone zone, AllPlayStreamInfo stream) {
        final Zone previousZone = this.mAllPlayPlayer.getZone();

        // The new zone is attached first. The previous zone's playlist is then cleared on a
        // separate thread, only if it is owned and non-empty.
        this.mAllPlayPlayer.setZone( zone );

        if ( previousZone != null ) {
            final Playlist playlist = previousZone.getPlaylist();

            if ( playlist != null && playlist.isMine() && playlist.size() > 0 ) {
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        if ( previousZone != null ) {
                            AllPlayUtils.checkError( playlist.clear() );
                        }
                    }
                } ).start();
            }
        }

        if ( this.mAllPlayListener == null ) {
            return null;
        }

        return this.mAllPlayListener.onAllPlayPlayerChanged( this.mAllPlayPlayer, stream );
    }

    /**
    * Switches to the AllPlayPlayer object from the local player.
    *
    * @param zone the Zone that will be switched to
    */
    private AllPlayStreamInfo switchToAllPlayPlayerFromLocalPlayer(Zone zone) {
        this.mAllPlayPlayer.setZone( zone );

        if ( this.mAllPlayListener == null ) {
            return null;
        }

        return this.mAllPlayListener.onAllPlayPlayerSelected( this.mAllPlayPlayer );
    }

    /**
    * Used to clear the playlist, notifies listeners of the loss of a {@code Zone},
    * and handles any cleanup.
    *
    * @param killPlayback determines if playback should be stopped
    * @param clearPlaylist instructs this class whether to clear its playlist
    */
    private void notifyAllPlayPlayerLost(boolean killPlayback, final boolean clearPlaylist) {
        // The stream info is captured before the zone is detached, because setupStreamInfo reads
        // the zone's playlist and state.
        this.onPlayerChanged(false);

        final Zone currentZone = this.mAllPlayPlayer.getZone();

        if ( currentZone != null ) {
            AllPlayStreamInfo stream = this.setupStreamInfo( currentZone, this.mAllPlayPlayer.getPlaylist() );

            this.mAllPlayPlayer.setZone( null );
            this.mAllPlayPlayer.clearPlaylistCache();

            // Only when playback is not being killed is the remote zone touched. Its owned
            // playlist is either cleared, when clearPlaylist is set, or stopped if it is playing.
            // This work runs on a separate thread.
            if ( !killPlayback && currentZone != null ) {
                final Playlist playlist = currentZone.getPlaylist();

                if ( playlist != null && playlist.isMine() ) {
                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            if ( playlist != null ) {
                                if ( clearPlaylist ) {
                                    AllPlayUtils.checkError( playlist.clear() );
                                }
                                else if ( playlist.getIndexPlaying() >= 0 ){
                                    if (currentZone != null) {
                                        currentZone.stop();
                                    }
                                }
                            }
                        }
                    } ).start();
                }
            }

            if ( killPlayback ) {
                if (this.mAllPlayListener != null) {
                    this.mAllPlayListener.onError(AllPlayError.PLAYER_OFFLINE);
                    // The stream is marked paused only when a listener exists to receive the
                    // error.
                    stream.setPaused(true);
                }
            }

            if ( this.mAllPlayListener != null ) {
                // Without local player mode the app is told the AllPlay player was lost. With it,
                // playback is handed back to the local player.
                if ( !this.mHaveLocalPlayerMode ) {
                    this.mAllPlayListener.onAllPlayPlayerLost( stream );
                }
                else {
                    this.mAllPlayListener.onLocalPlayerSelected( stream );
                }
            }

            // Skipped once when the loss came from onZoneRemoved, because mCurrentZoneRemoved is
            // set there.
            this.saveLastSelectedZone( null );
        }
    }

    /**
    * Handles the event of a change in a player's interruptible modes.
    *
    * @param player the player involved in the change
    * @param interruptible the new player state
    */
    @Override
    public void onPlayerInterruptibleChanged( Player player, boolean interruptible ) {
        Log.d( LOG_TAG, "onPlayerInterruptibleChanged and interruptible flag is " + interruptible + " for player " + player.getDisplayName() + ")" );
        // When a player in the current zone becomes non-interruptible, the controller lets the
        // zone go as if it went offline.
        if ( !interruptible ) {
            Zone playerZone = this.mAllPlayPlayer.getZone();

            if ( playerZone != null && playerZone.getPlayers() != null && playerZone.getPlayers().contains( player ) ) {
                this.updateAllPlayIcon();
                this.notifyAllPlayPlayerLost( true, false );
            }
        }

        synchronized( this.mControllerEventListeners ) {
            for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                if ( cel != null ) {
                    cel.onPlayerInterruptibleChanged( player, interruptible );
                }
            }
        }
    }

    /**
    * Handles the event of the player's volume control enabled modes changing.
    * @param player the player involved in the change
    * @param enabled the new volume control state
    */
    @Override
    public void onPlayerVolumeEnabledChanged( Player player, boolean enabled ) {
        Log.d( LOG_TAG, "onPlayerVolumeEnabledChanged and enabled flag is " + enabled + " for player " + player.getDisplayName() );

        Zone currentZone = this.mAllPlayPlayer.getZone();
        if(player == null || currentZone == null)
        {
            return;
        }

        if(!currentZone.getPlayers().contains(player))
        {
            return;
        }
        this.mAllPlayPlayer.onPlayerVolumeEnabledChanged( enabled );
        synchronized( this.mControllerEventListeners ) {
            for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                if ( cel != null ) {
                    cel.onPlayerVolumeEnabledChanged(player, enabled);
                }
            }
        }
    }

    /**
    * Handles the event of a player's party mode changing.
    *
    * @param player the player involved in the change
    * @param enabled indicates party mode was enabled
    */
    @Override
    public void onPlayerPartyModeEnabledChanged( Player player, boolean enabled ) {
        Log.d( LOG_TAG, "onPlayerPartyModeEnabledChanged enabled flag " + enabled + " for player " + player.getDisplayName() );
        synchronized( this.mControllerEventListeners ) {
            for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                if ( cel != null ) {
                    cel.onPlayerPartyModeEnabledChanged(player, enabled);
                }
            }
        }
    }

    /**
    * Handles the event of a player's live input source changing.
    *
    * @param player the player where the live input source changed
    * @param inputSelector the updated live input source
    */
    @Override
    public void onPlayerInputSelectorChanged( Player player, String inputSelector ) {
        Log.d( LOG_TAG, "onPlayerInputSelectorChanged player=" + player.getDisplayName() + " input=" + inputSelector );
        synchronized( this.mControllerEventListeners ) {
            for ( int nIndex = 0; nIndex < this.mControllerEventListeners.size(); ++nIndex ) {
                ControllerEventListener cel = this.mControllerEventListeners.get( nIndex );
                if ( cel != null ) {
                    cel.onPlayerInputSelectorChanged(player, inputSelector);
                }
            }
        }
    }

    @Override
    public void onDeviceAdded( Device device ) {
    }

    @Override
    public void onDeviceAutoUpdateChanged( Device device, boolean autoUpdate ) {
    }

    @Override
    public void onDeviceBatteryStatusChanged( Device device, boolean onBattery, int chargeLevel, int batteryAutonomy, int timeToFull ) {
    }

    @Override
    public void onDeviceConnectionStateChanged( Device device, ConnectionState connectionState ) {
    }

    @Override
    public void onDeviceDisplayNameChanged( Device device, String displayName ) {
    }

    @Override
    public void onPlaylistLoopStateChanged( com.qualcomm.qce.allplay.controllersdk.Playlist playlist, LoopMode loopMode ) {
    }

    @Override
    public void onPlaylistShuffleStateChanged( com.qualcomm.qce.allplay.controllersdk.Playlist playlist, ShuffleMode shuffleMode ) {
    }

    @Override
    public void onDeviceRemoved( Device device ) {
    }

    @Override
    public UserPassword onDevicePasswordRequested( Device device ) {

        // Every password request gets an empty UserPassword.
        return new UserPassword();
    }

    @Override
    public void onDeviceUpdateAvailable( Device device ) {
    }

    @Override
    public void onDeviceUpdatePhysicalRebootRequired( Device device ) {
    }

    @Override
    public void onDeviceUpdateProgressChanged( Device device, double progress ) {
    }

    @Override
    public void onDeviceUpdateStarted( Device device ) {
    }

    @Override
    public void onDeviceUpdateStatusChanged( Device device, UpdateStatus updateStatus ) {
    }

    @Override
    public void onOnboardingStateChanged( String deviceId, OnboardingState onboardingState ) {
    }
}
