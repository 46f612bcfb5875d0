/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): the callbacks through
 * which the speakers report changes to the controller.
 */
package com.qualcomm.qce.allplay.controllersdk;

public interface IControllerEventListener {
    void onZoneAdded(Zone zone);

    void onZoneRemoved(Zone zone);

    void onZonePlayerStateChanged(Zone zone, PlayerState playerState);

    void onPlaylistChanged(Playlist playlist);

    void onPlayerVolumeStateChanged(Player player, int volumeState);

    void onZonePlaybackError(Zone zone, int index, Error error, String errorDescription);

    void onZonePlayersListChanged(Zone zone);

    void onZoneIDChanged(Zone zone, String oldZoneID);

    void onPlayerDisplayNameChanged(Player player, String name);

    void onZoneControlsEnabledChanged(Zone zone);

    void onPlayerInterruptibleChanged(Player player, boolean interruptible);

    void onPlayerVolumeEnabledChanged(Player player, boolean enabled);

    void onPlayerPartyModeEnabledChanged(Player player, boolean enabled);

    void onPlayerInputSelectorChanged(Player player, String inputSelector);

    void onDeviceAdded(Device device);

    void onDeviceAutoUpdateChanged(Device device, boolean autoUpdate);

    void onDeviceBatteryStatusChanged(Device device, boolean onBattery, int chargeLevel, int batteryAutonomy, int timeToFull);

    void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState);

    void onDeviceDisplayNameChanged(Device device, String displayName);

    void onPlaylistLoopStateChanged(Playlist playlist, LoopMode loopMode);

    void onPlaylistShuffleStateChanged(Playlist playlist, ShuffleMode shuffleMode);

    void onDeviceRemoved(Device device);

    UserPassword onDevicePasswordRequested(Device device);

    void onDeviceUpdateAvailable(Device device);

    void onDeviceUpdatePhysicalRebootRequired(Device device);

    void onDeviceUpdateProgressChanged(Device device, double progress);

    void onDeviceUpdateStarted(Device device);

    void onDeviceUpdateStatusChanged(Device device, UpdateStatus updateStatus);

    void onOnboardingStateChanged(String deviceId, OnboardingState onboardingState);
}
