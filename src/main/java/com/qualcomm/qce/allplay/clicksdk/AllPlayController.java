package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

/**
 * The application's entry point to the AllPlay players. Hands each call on to
 * AllPlayControllerInternal.
 */
public class AllPlayController {

    private static final AllPlayController sInstance = new AllPlayController();

    private AllPlayController() {
    }

    /**
     * @return the AllPlayController singleton
     */
    public static AllPlayController getInstance() {
        return sInstance;
    }

    private AllPlayControllerInternal internal() {
        return AllPlayControllerInternal.getInstance();
    }

    /**
     * Initializes the controller. Call once, before {@link #start()}.
     *
     * @param appName the application's name, to which the device's identifier is appended
     * @param haveLocalPlayer true if the application can also play on this device
     * @param context the application's context
     */
    public void init(String appName, boolean haveLocalPlayer, Context context) {
        // init resets local player mode, so it must come first.
        this.internal().init(context);
        this.internal().setApplicationName(appName);
        this.internal().setHaveLocalPlayer(haveLocalPlayer);
    }

    public void setAllPlayListener(AllPlayListener listener) {
        this.internal().setAllPlayListener(listener);
    }

    /**
     * Starts looking for players, on a thread of its own.
     */
    public void start() {
        this.internal().start();
    }

    public AllPlayPlayer getAllPlayPlayer() {
        return this.internal().getAllPlayPlayer();
    }

    public boolean isAllPlayPlayerSelected() {
        return this.internal().isAllPlayPlayerSelected();
    }

    /**
     * Selects a zone, or hands playback back when zone is null.
     *
     * @param zone the zone to select
     * @param resetPlaylist with a null zone, whether the left zone's playlist is cleared
     */
    public void setCurrentZone(Zone zone, boolean resetPlaylist) {
        this.internal().setCurrentZone(zone, resetPlaylist);
    }

    void addControllerEventListener(AllPlayControllerInternal.ControllerEventListener listener) {
        this.internal().addControllerEventListener(listener);
    }

    void clearControllerEventListener() {
        this.internal().clearControllerEventListener();
    }

    void resetRestoredPlayer() {
        this.internal().resetRestoredPlayer();
    }

    public List<Zone> getAvailableZones() {
        return this.internal().getAvailableZones();
    }

    public List<Player> getPartyModeEnabledPlayers() {
        return this.internal().getPartyModeEnabledPlayers();
    }

    public boolean createZone(List<Player> players) {
        return this.internal().createZone(players);
    }

    public boolean editZone(Zone zone, List<Player> players) {
        return this.internal().editZone(zone, players);
    }

    /**
     * Opens the dialog for choosing and grouping players and setting their volume. Call from a
     * thread with a Looper.
     *
     * @param context the context to show the dialog in
     */
    public void showAllPlayPlayersSelectionDialog(Context context) {
        AllPlayDeviceDialog.getInstance(context).showAllPlayPlayersSelectionDialog();
    }
}
