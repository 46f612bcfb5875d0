/*
 * Backs the list in which the user ticks players to create a group or edit one. The rows are the
 * party-mode-enabled players from AllPlayController, with a null placeholder at index 0 that is
 * drawn as an instruction row. mSelectedMap records the tick state for each player ID. Each
 * initial fill or tap reports the number of ticked players through OnGroupDeviceClickedListener.
 * Zone and player callbacks call update, which fetches the players again and posts setData,
 * updateSelectedMap and the adapter notifications to the main looper, so the list and the map
 * change together.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Device list used to select the players of a group.
 */
class AllPlayGroupListAdapter extends AllPlayBaseAdapter {

    private static final String TAG = "AllPlayGroupListAdapter";

    private final OnGroupDeviceClickedListener mGroupDeviceClickedListener;
    /**
     * Maps player ID to tick state; updateSelectedMap keeps it aligned with mPlayers, so an
     * unticked entry exists only for a player currently listed.
     */
    private Map<String, Boolean> mSelectedMap;

    /**
     * Null when a new group is being created; otherwise the zone being edited, which decides both
     * the initial ticks and the instruction text.
     */
    private Zone mEditZone;

    /* package-private */interface OnGroupDeviceClickedListener {

        /* package-private */void onGroupDeviceClicked(int selectedCount);
    }

    public AllPlayGroupListAdapter(Context context, Zone editZone,
            OnGroupDeviceClickedListener listener) {
        super(context);
        mGroupDeviceClickedListener = listener;
        mEditZone = editZone;
        List<Object> players = new ArrayList<Object>();
        players.addAll(AllPlayController.getInstance().getPartyModeEnabledPlayers());
        // setData must run before initSelectedMap, because initSelectedMap walks mPlayers to build
        // the map.
        setData(players);
        initSelectedMap();
    }

    /**
     * Example: the edited zone holds A and B and the list shows A, B and C, so the map becomes
     * {A:true, B:true, C:false} and the listener gets 2. A zone player that is not in the list
     * gets no entry and is not counted. The listener is called even while the constructor is still
     * running.
     */
    private void initSelectedMap() {
        mSelectedMap = new HashMap<String , Boolean>();
        List<String> playerIds = new ArrayList<String>();

        List<String> selectedIds = new ArrayList<String>();

        if (mEditZone != null) {
            for (Player player : mEditZone.getPlayers()) {
                playerIds.add(player.getID());
            }
        } else if (AllPlayController.getInstance().isAllPlayPlayerSelected()) {
            Zone zone = mAllPlayPlayer.getZone();

            // Only a zone with exactly one player pre-ticks that player; a selected player already
            // grouped with others starts with nothing ticked.
            if (zone != null && zone.getPlayers().size() == 1) {
                selectedIds.add(zone.getPlayers().get(0).getID());
            }
        }

        // The instanceof check skips the null instruction placeholder at index 0.
        for (Object object : mPlayers) {
            if (object instanceof Player) {
                Player player = (Player) object;

                if ((playerIds.size() > 0 && playerIds.contains(player.getID()))
                        || (selectedIds.size() > 0 && selectedIds.contains(player.getID()))) {
                    mSelectedMap.put(player.getID(), true);
                } else {
                    mSelectedMap.put(player.getID(), false);
                }
            }
        }

        if (mGroupDeviceClickedListener != null) {
            mGroupDeviceClickedListener.onGroupDeviceClicked(getSelectedCount());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // Position 0 holds null and becomes the instruction row; every other position holds a
        // Player.
        Object item = mPlayers.get(position);

        Player player = item instanceof Player ? (Player) item : null;

        Object holder = null;

        if (player != null) {
            // Check if a new view needs to be inflated
            // Make sure we are supposed to be using this view for this player
            boolean needsNew = view == null
                    || !(view.getTag() instanceof PlayerHolder)
                    || !((PlayerHolder) view.getTag()).getPlayer().equals(player);

            // A view recycled from a different player is never reused, so the holder's player
            // always matches this row, and the click listeners below depend on that.
            if (needsNew) {
                view = mInflater.inflate(R.layout.all_play_list_item_device_in_group, null, false);
                holder = new PlayerHolder(player, view);
            } else {
                holder = view.getTag();
            }
        } else if (player == null) {
            // Check if a new view needs to be inflated
            boolean needsNew = view == null;

            // A recycled view is reused for the instruction only if it already carries an
            // InstructionHolder tag.
            if (needsNew || !(view.getTag() instanceof InstructionHolder)) {
                view = mInflater.inflate(R.layout.all_play_list_item_group_instruction, null, false);
                holder = new InstructionHolder(view);
            } else {
                holder = view.getTag();
            }
        }

        if (holder instanceof PlayerHolder) {
            PlayerHolder playerHolder = ((PlayerHolder) holder);
            playerHolder.getTextView().setText(player.getDisplayName());

            // Listeners are attached again on every bind and capture this row's holder. Tapping
            // the name toggles the checkbox in code, then records and reports the change the same
            // way a direct checkbox tap does.
            playerHolder.getTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playerHolder.getCheckBox().setChecked(!playerHolder.getCheckBox().isChecked());

                    if (playerHolder.getPlayer() != null
                            && playerHolder.getPlayer() instanceof Player) {
                        boolean isSelected = playerHolder.getCheckBox().isChecked();
                        mSelectedMap.put(playerHolder.getPlayer().getID(), isSelected);
                        if (mGroupDeviceClickedListener != null) {
                            mGroupDeviceClickedListener.onGroupDeviceClicked(getSelectedCount());
                        }
                    }
                }
            });

            // A CheckBox click listener runs after the box has toggled itself, so isChecked
            // already holds the new state.
            playerHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (playerHolder.getPlayer() != null
                            && playerHolder.getPlayer() instanceof Player) {
                        boolean isSelected = playerHolder.getCheckBox().isChecked();
                        mSelectedMap.put(playerHolder.getPlayer().getID(), isSelected);
                        if (mGroupDeviceClickedListener != null) {
                            mGroupDeviceClickedListener.onGroupDeviceClicked(getSelectedCount());
                        }
                    }
                }
            });

            // A freshly inflated checkbox does not reflect the map, so the stored state is applied
            // here; a player with no map entry keeps whatever state the view already shows.
            if (player instanceof Player && mSelectedMap.containsKey(player.getID())) {
                Boolean isConfigured = mSelectedMap.get(player.getID());
                playerHolder.getCheckBox().setChecked(isConfigured.booleanValue());
            }

        } else if (holder instanceof InstructionHolder) {
            // Editing with this client's own playlist playing names the current item: the channel
            // if non-empty, otherwise the title plus " - artist" when both are non-empty, so title
            // "Song" with artist "Band" gives "Song - Band". If nothing non-empty remains, the
            // default edit text is used. Creating a group always shows the create instructions.
            if (mEditZone != null) {

                boolean useDefaultText = false;
                String currentTitle = null;

                if (mEditZone.getPlaylist() != null && mEditZone.getPlaylist().getCurrentItem() != null
                        && mEditZone.getPlaylist().isMine() && mEditZone.getPlaylist().getIndexPlaying() >= 0) {
                    currentTitle = mEditZone.getPlaylist().getCurrentItem().getChannel();
                    if (currentTitle==null || currentTitle.length()==0) {
                        currentTitle = mEditZone.getPlaylist().getCurrentItem().getTitle();
                        if (currentTitle!=null && currentTitle.length()>0) {
                            String artist = mEditZone.getPlaylist().getCurrentItem().getArtist();
                            if (artist!=null && artist.length()>0) {
                                currentTitle += " - " + artist;
                            }
                        }
                    }
                    if (currentTitle==null || currentTitle.length() == 0) {
                        useDefaultText = true;
                    }
                } else {
                    useDefaultText = true;
                }

                if (useDefaultText) {
                    ((InstructionHolder) holder).getTextView().setText(mContext.getString(R.string.allplay_edit_group_instructions));
                } else {
                    ((InstructionHolder) holder).getTextView().setText(mContext.getString(R.string.allplay_please_select_from_allplay, currentTitle));
                }
            } else {
                ((InstructionHolder) holder).getTextView().setText(mContext.getString(R.string.allplay_create_group_instructions));
            }
        }

        return view;
    }

    /**
     * Get a list of the currently selected players
     */
    synchronized List<Player> getSelectedPlayer() {
        List<Player> players = new ArrayList<Player>();

        for (Object object : mPlayers) {
            if (object instanceof Player) {
                Player player = (Player) object;
                if (mSelectedMap.containsKey(player.getID())
                        && mSelectedMap.get(player.getID()) == true) {
                    Log.e(TAG, "player selected = " + player.getDisplayName());
                    players.add(player);
                }
            }
        }

        return players;
    }

    /**
     * Keeps existing ticks by ID across a refresh, adds newly listed players unticked and drops
     * entries for players no longer listed. Example: {A:true, B:false} with a new list of B and C
     * becomes {B:false, C:false}. The listener is not called here.
     */
    private void updateSelectedMap() {
        List<String> playerIds = new ArrayList<String>();
        for (Object object : mPlayers) {
            if (object instanceof Player) {
                Player player = (Player) object;

                if (!mSelectedMap.containsKey(player.getID())) {
                    mSelectedMap.put(player.getID(), false);
                }

                playerIds.add(player.getID());
            }
        }

        // Remove any players from selected map that are not in the list of players.
        Iterator<Map.Entry<String, Boolean>> iterator = mSelectedMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            if (!playerIds.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Counts the true values in mSelectedMap, which holds entries only for listed players once
     * updateSelectedMap has run.
     */
    private int getSelectedCount() {
        int count = 0;

        for (Map.Entry<String, Boolean> entry : mSelectedMap.entrySet()) {
            if (entry.getValue().booleanValue()) {
                count++;
            }
        }

        return count;
    }

    @Override
    public void onZoneListChanged(List<Zone> zones) {
        // Any zone change rebuilds the whole list and selection through update.
        update();
    }

    @Override
    public void onZoneChanged(Zone zone) {
        update();
    }

    @Override
    public void onZoneCurrentlyPlayingItemChanged() {
        update();
    }

    @Override
    public void onZonePlayerStateChanged() {
        update();
    }

    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean isEnabled) {
        update();
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean isInterruptible) {
        update();
    }

    /**
     * Volume changes leave both the list and the selection unchanged, so no refresh happens.
     */
    @Override
    public void onPlayerVolumeChanged(Player player) {
        // Do nothing
    }

    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean isEnabled) {
        // Do nothing
    }

    @Override
    public void onPlayerInputSelectorChanged(Player player, String inputSelector) {
        update();
    }

    @Override
    protected void setData(List<Object> players) {
        // A new list is built and swapped in, and null is put first so that position 0 is the
        // instruction row; the adapter therefore has one more row than there are players.
        List<Object> newList = new ArrayList<Object>();
        newList.add(null); // instruction
        newList.addAll(players);
        mPlayers = newList;
    }

    @Override
    protected void updateDataSet(final List<Object> players) {
        // Apply the update on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper means the data swap, the map pruning and the notifications
        // run on the main thread whichever thread called update.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setData(players);
                // Must follow setData, because the map is aligned against the new mPlayers.
                updateSelectedMap();
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Fetches the party-mode-enabled players again rather than patching the current list.
     */
    private void update() {
        List<Object> players = new ArrayList<Object>();
        players.addAll(AllPlayController.getInstance().getPartyModeEnabledPlayers());
        updateDataSet(players);
    }

    /**
     * Stores itself as the view's tag so getView can check which player a recycled view was built
     * for.
     */
    private class PlayerHolder {

        private Player mPlayer;
        private TextView mTextView;
        private CheckBox mCheckBox;

        public PlayerHolder(Player player, View view) {
            mPlayer = player;
            mTextView = view.findViewById(R.id.allplay_device_name);
            mCheckBox = view.findViewById(R.id.allplay_device_checkbox);
            view.setTag(this);
        }

        public Player getPlayer() {
            return mPlayer;
        }

        public CheckBox getCheckBox() {
            return mCheckBox;
        }

        public TextView getTextView() {
            return mTextView;
        }
    }

    /**
     * Tagged onto the instruction view so getView can tell it apart from player rows when
     * recycling.
     */
    private class InstructionHolder {

        private TextView mTextView;

        public InstructionHolder(View view) {
            mTextView = view.findViewById(R.id.allplay_instruction);
            view.setTag(this);
        }

        public TextView getTextView() {
            return mTextView;
        }
    }
}
