/*
 * Lists the places playback can go and acts on taps. Rows come from getDevices: this device's
 * local player first in local player mode, then the controller's available zones. Tapping a row
 * selects its zone, or a null zone for the local row, and then tells the dialog's listener. Events
 * that can change which zones exist rebuild the rows through updateDataSet, which posts to the
 * main thread. The other events are ignored.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog's list of zones to play on, the current one checked. In local player mode this
 * device comes first.
 */
class AllPlayDeviceListAdapter extends AllPlayBaseAdapter {

    /* package-private */interface OnEditGroupClickedListener {

        /* package-private */void OnEditGroupClicked(Zone zone);
    }

    /* package-private */interface OnDeviceClickedListener {

        /* package-private */void onDeviceClicked();
    }

    /**
     * Both listeners belong to the dialog and are called only from clicks in getView.
     */
    private final OnEditGroupClickedListener mEditGroupClickedListener;
    private final OnDeviceClickedListener mDeviceClickedListener;

    AllPlayDeviceListAdapter(Context context, OnEditGroupClickedListener editGroupClickedListener,
            OnDeviceClickedListener deviceClickedListener) {
        super(context);
        this.mEditGroupClickedListener = editGroupClickedListener;
        this.mDeviceClickedListener = deviceClickedListener;
        // The first rows are set directly; later changes go through updateDataSet.
        this.setData(this.getDevices());
    }

    /**
     * Builds a new list on each call: in local mode with two zones it is [local, zoneA, zoneB],
     * three rows; without local mode it holds just the two zones.
     */
    private List<Object> getDevices() {
        List<Object> devices = new ArrayList<Object>();
        if (AllPlayControllerInternal.getInstance().haveLocalPlayerMode()) {
            devices.add(new AllPlayLocalPlayer(AllPlayLocalPlayer.TYPE_PHONE));
        }
        devices.addAll(AllPlayController.getInstance().getAvailableZones());
        return devices;
    }

    /**
     * Tapping a row selects its zone, or hands playback back to this device, and closes the dialog.
     * A group's edit button opens it for editing.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every field and listener is set again below, so a recycled row keeps nothing from its
        // last item.
        View view = convertView != null ? convertView
                : this.mInflater.inflate(R.layout.all_play_list_item_device, parent, false);
        final Object item = this.mPlayers.get(position);
        // A null zone marks the local-player row, and that null is what a tap passes to
        // setCurrentZone.
        final Zone zone = item instanceof Zone ? (Zone) item : null;

        CheckedTextView name = view.findViewById(R.id.allplay_device_name);
        Button editButton = view.findViewById(R.id.allplay_device_edit_button);
        if (zone != null) {
            name.setText(zone.getDisplayName());
            // Compares with the zone held by the AllPlayPlayer fetched when the adapter was built.
            name.setChecked(zone.equals(this.mAllPlayPlayer.getZone()));
            // Only groups can be edited: a zone of three players shows the button, a zone of one
            // hides it.
            editButton.setVisibility(zone.getPlayers().size() > 1 ? View.VISIBLE : View.GONE);
        } else {
            name.setText(((AllPlayLocalPlayer) item).getDisplayName());
            // The local row is checked whenever no AllPlay player is selected.
            name.setChecked(!AllPlayController.getInstance().isAllPlayPlayerSelected());
            editButton.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With false, handing playback back leaves the left zone's playlist in place.
                AllPlayController.getInstance().setCurrentZone(zone, false);
                mDeviceClickedListener.onDeviceClicked();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditGroupClickedListener.OnEditGroupClicked(zone);
            }
        });
        return view;
    }

    /**
     * Re-reads all zones rather than patching the current list.
     */
    private void update() {
        this.updateDataSet(this.getDevices());
    }

    @Override
    public void onZoneChanged(Zone zone) {
        this.update();
    }

    @Override
    public void onZoneListChanged(List<Zone> zones) {
        this.update();
    }

    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled) {
        this.update();
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {
        this.update();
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
    public void onPlayerVolumeChanged(Player player) {
        // The rows show no volume.
    }

    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
        // The rows show no volume.
    }

    @Override
    public void onPlayerInputSelectorChanged(Player player, String inputSelector) {
        // The rows show no input.
    }
}
