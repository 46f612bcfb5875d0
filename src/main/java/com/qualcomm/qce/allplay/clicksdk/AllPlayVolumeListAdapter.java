package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dialog's volume screen: a bar for each player of the current zone.
 */
class AllPlayVolumeListAdapter extends AllPlayBaseAdapter implements AllPlayVolumeSeekBar.OnVolumeSeekBarPressedListener {

    /* package-private */interface OnPlayerVolumeChangedListener {

        /* package-private */void onUserChangePlayerVolume(Player player, int volume);

        /* package-private */void onPlayerVolumeBarPressed(boolean trackingStart);
    }

    private final ListView mListView;
    private final OnPlayerVolumeChangedListener mPlayerVolumeChangedListener;
    /**
     * Each row's bar value, keyed by player ID.
     */
    private final Map<String, Integer> mVolumeBarValues = new ConcurrentHashMap<String, Integer>();
    /**
     * Volumes this adapter set that the player has not reported back yet, keyed by player ID.
     */
    private final Map<String, Integer> mSettingVolumes = new ConcurrentHashMap<String, Integer>();
    /**
     * While the master bar is pressed, it drives the rows, and the players' reports leave them.
     */
    private boolean mMasterBarPressed = false;

    AllPlayVolumeListAdapter(Context context, ListView listView, OnPlayerVolumeChangedListener listener) {
        super(context);
        this.mListView = listView;
        this.mPlayerVolumeChangedListener = listener;
        this.setData(this.getPlayers());
    }

    /**
     * The current zone's players; a bar that is not waiting for its own volume takes the player's.
     */
    private List<Object> getPlayers() {
        List<Object> players = new ArrayList<Object>();
        Zone zone = this.mAllPlayPlayer.getZone();
        if (zone != null) {
            for (Player player : zone.getPlayers()) {
                players.add(player);
                if (!this.mSettingVolumes.containsKey(player.getID())) {
                    this.mVolumeBarValues.put(player.getID(), player.getVolume());
                }
            }
        }
        return players;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : this.mInflater.inflate(R.layout.all_play_list_item_volume, parent, false);
        final Player player = (Player) this.mPlayers.get(position);

        ((TextView) view.findViewById(R.id.allplay_device_name)).setText(player.getDisplayName());
        AllPlayVolumeSeekBar volumeBar = view.findViewById(R.id.allplay_player_volume_bar);
        volumeBar.setOnSeekBarChangeListener(null);
        volumeBar.setTag(player);
        volumeBar.setMax(player.getMaxVolume());
        volumeBar.setProgress(Math.max(0, this.getVolumeBarValue(player)));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setPlayerVolume(player, progress);
                    mPlayerVolumeChangedListener.onUserChangePlayerVolume(player, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mPlayerVolumeChangedListener.onPlayerVolumeBarPressed(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mPlayerVolumeChangedListener.onPlayerVolumeBarPressed(false);
            }
        });
        return view;
    }

    /**
     * @return the player's bar value, or -1 when no row shows the player
     */
    int getVolumeBarValue(Player player) {
        Integer value = this.mVolumeBarValues.get(player.getID());
        return value == null ? -1 : value;
    }

    /**
     * Moves the player's bar and sets the player's volume.
     */
    void updatePlayerVolumeBar(Player player, int volume) {
        this.setPlayerVolume(player, volume);
        View volumeBar = this.mListView.findViewWithTag(player);
        if (volumeBar instanceof SeekBar) {
            ((SeekBar) volumeBar).setProgress(volume);
        }
    }

    /**
     * @return true while a volume this adapter set is still on its way back from the player
     */
    boolean isPlayerSettingVolume(Player player) {
        return this.mSettingVolumes.containsKey(player.getID());
    }

    private void setPlayerVolume(Player player, int volume) {
        this.mVolumeBarValues.put(player.getID(), volume);
        this.mSettingVolumes.put(player.getID(), volume);
        AllPlayUtils.checkError(player.setVolume(volume));
    }

    @Override
    public void onVolumeSeekBarPressed(boolean pressed) {
        this.mMasterBarPressed = pressed;
    }

    /**
     * The player's report of a volume this adapter set ends the wait; any other report moves its
     * bar, unless the master bar is pressed.
     */
    @Override
    public void onPlayerVolumeChanged(Player player) {
        Integer setting = this.mSettingVolumes.get(player.getID());
        if (setting != null) {
            if (setting == player.getVolume()) {
                this.mSettingVolumes.remove(player.getID());
            }
            return;
        }
        if (!this.mMasterBarPressed && this.mVolumeBarValues.containsKey(player.getID())) {
            this.updateDataSet(this.getPlayers());
        }
    }

    @Override
    public void onZoneChanged(Zone zone) {
        this.updateDataSet(this.getPlayers());
    }

    @Override
    public void onZoneListChanged(List<Zone> zones) {
        this.updateDataSet(this.getPlayers());
    }

    @Override
    public void onZoneCurrentlyPlayingItemChanged() {
        // The rows show no item.
    }

    @Override
    public void onZonePlayerStateChanged() {
        // The rows show no state.
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {
        // The dialog leaves this screen when the zone goes.
    }

    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
        // The dialog rebuilds this screen.
    }

    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled) {
        // The dialog rebuilds this screen.
    }

    @Override
    public void onPlayerInputSelectorChanged(Player player, String inputSelector) {
        // The rows show no input.
    }
}
