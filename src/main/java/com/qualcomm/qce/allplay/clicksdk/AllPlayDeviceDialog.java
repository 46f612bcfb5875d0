/*
 * Drives one modal dialog that switches a single ListView between four screens: the device list, a
 * create-group picker, an edit-group picker and a per-player volume list. Each screen change goes
 * through show(AllPlayFrameID), which posts to the main looper, records mFrameId, swaps in a fresh
 * adapter and toggles the group button, the OK/Cancel row and the master volume bar. The master
 * seek bar, the hardware volume keys and controller events all lead to updateMasterVolume or
 * updateVolumeAdapter, which rescale group members relative to the master level. Creating and
 * editing a group run on a ZoneTask behind a progress dialog, then return to the device list.
 * getInstance hands out one static instance, which the dismiss listener clears together with the
 * shown flag.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

/**
 * This class implements the dialog for selecting AllPlay compatible devices
 * present on network. This class manages the display logic for all different
 * screens diplayed on this dialog.
 */
class AllPlayDeviceDialog
        extends AlertDialog
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        AllPlayDeviceListAdapter.OnEditGroupClickedListener,
        AllPlayDeviceListAdapter.OnDeviceClickedListener,
        AllPlayGroupListAdapter.OnGroupDeviceClickedListener,
        AllPlayControllerInternal.ControllerEventListener,
        AllPlayVolumeListAdapter.OnPlayerVolumeChangedListener {

    private static final String TAG = "AllPlayDeviceDialog";

    /**
     * Context used for inflation, strings, the alert dialogs and every new adapter; ZoneTask keeps
     * its own field of the same name.
     */
    private Context mContext;

    private AllPlayVolumeSeekBar mVolumeBar;

    private TextView mTitleTextView;

    private Button mGroupButton;

    private ListView mDeviceList;

    private LinearLayout mVolumeLayout;

    private LinearLayout mButtonsLayout;

    private Button mOkButton;

    private Button mCancelButton;

    /**
     * Screen currently shown, written only inside the runnable that show(AllPlayFrameID) posts, so
     * it changes one main-loop pass after the call and is null before the first switch runs.
     */
    private AllPlayFrameID mFrameId;

    /**
     * Shared instance returned by getInstance; the dismiss listener resets it to null so the next
     * call builds a new dialog.
     */
    private static AllPlayDeviceDialog sAllPlayDeviceDialogInstance = null;
    /**
     * Guarded by the class lock in showAllPlayPlayersSelectionDialog: set when a show is
     * requested, then set to the real showing state after the posted show runs, and cleared by
     * dismiss.
     */
    private static Boolean sDialogShown = false;
    /**
     * Zone being edited; show(AllPlayFrameID) clears it for every screen but the edit picker and
     * falls back to the create picker when it is null.
     */
    private Zone mEditZone = null;

    /**
     * Master bar value before the current drag step; updateVolumeAdapter uses it as the old value
     * when rescaling members, and onStartTrackingTouch seeds it from the bar.
     */
    private int mCurrentMasterVolumeValue = 0;

    /**
     * Inflates the one layout that holds every screen, wires this object as listener for the seek
     * bar and the three buttons, and registers it with the controller for zone and volume events;
     * dismiss later calls clearControllerEventListener.
     */
    protected AllPlayDeviceDialog(Context context) {
        super(context);

        mContext = context;

        setIcon(null);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.all_play_device_list, null);

        mVolumeBar = v.findViewById(R.id.allplay_volume_bar);
        mVolumeBar.setOnSeekBarChangeListener(this);

        mTitleTextView = v.findViewById(R.id.allplay_dialog_title);

        mGroupButton = v.findViewById(R.id.allplay_dialog_group_button);
        mGroupButton.setOnClickListener(this);

        mDeviceList = v.findViewById(R.id.allplay_dialog_devices_list);
        mDeviceList.setFastScrollEnabled(true);

        mVolumeLayout = v.findViewById(R.id.allplay_dialog_volume_layout);
        mButtonsLayout = v.findViewById(R.id.allplay_dialog_buttons_layout);
        mOkButton = v.findViewById(R.id.allplay_dialog_ok_button);
        mCancelButton = v.findViewById(R.id.allplay_dialog_cancel_button);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        setView(v);
        AllPlayController.getInstance().addControllerEventListener(this);

        // make sure we keep dialog open if touch outside dialog is done
        setCanceledOnTouchOutside(false);

        // make sure volume control is set properly
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /**
         * We are adjusting text size here, manually, as the title can take
         * more than one line. It shrinks the title once if required.
         */
        mTitleTextView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Runs once before the first draw: if the title wraps, it shrinks to 80%
                        // of its pixel size, e.g. 40px becomes 32px, then the listener removes
                        // itself so the shrink happens only once.
                        if (mTitleTextView.getLineCount() > 1) {
                            float size = mTitleTextView.getTextSize();
                            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (size*.8));
                        }
                        mTitleTextView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
    }

    /**
     * Gets instance of this class.
     *
     * @param callingContext
     *            App context
     * @return AllPlayDeviceDialog instance
     */
    public static AllPlayDeviceDialog getInstance(Context callingContext) {
        // The class lock makes the check and the creation one step, so concurrent callers get the
        // same dialog; the first caller's context is the one the dialog keeps.
        synchronized (AllPlayDeviceDialog.class) {
            if (sAllPlayDeviceDialogInstance == null) {
                sAllPlayDeviceDialogInstance = new AllPlayDeviceDialog(callingContext);
                // On dismiss both statics are reset, so the next getInstance builds a fresh dialog
                // with the new caller's context.
                sAllPlayDeviceDialogInstance.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        sDialogShown = false;
                        sAllPlayDeviceDialogInstance = null;
                    }
                });
            }
            return sAllPlayDeviceDialogInstance;
        }
    }

    /**
     * Shows dialog.
     */
    @Override
    public void show() {
        Log.d(TAG, "show()");

        // Seeds the master bar with the selected player's range and level before the window
        // appears; both checks run before getAllPlayPlayer() is dereferenced.
        if (AllPlayController.getInstance().isAllPlayPlayerSelected()
                && AllPlayController.getInstance().getAllPlayPlayer() != null) {
            mVolumeBar.setMax(AllPlayController.getInstance().getAllPlayPlayer().getMaxVolume());
            mVolumeBar.setProgress(AllPlayController.getInstance().getAllPlayPlayer().getVolume());
        }
        super.show();
        // Always opens on the device list; the frame switch is posted, so it takes effect after
        // super.show() has returned.
        show(AllPlayFrameID.AllPlayDevices);
    }

    /**
     * Shows dialog.
     */
    public void showAllPlayPlayersSelectionDialog() {

        /**
         * This function does nothing if the dialog is already showing
         * or prompted to be shown.
         */
        // present dialog
        synchronized (AllPlayDeviceDialog.class) {
            // Returns early while a show is pending or the dialog is up, so repeated calls post at
            // most one show.
            if (sDialogShown) {
                return;
            }
            sDialogShown = true;

            // new Handler() binds to the calling thread's looper, so this needs a thread with a
            // looper; the runnable shows the static instance rather than this object, i.e.
            // whatever getInstance last created.
            new Handler().post(new Runnable() {
                public void run() {
                    sAllPlayDeviceDialogInstance.show();
                    AllPlayController.getInstance().resetRestoredPlayer();
                    synchronized (AllPlayDeviceDialog.class) {
                        // The flag follows the real showing state once show() has run.
                        sDialogShown = sAllPlayDeviceDialogInstance.isShowing();
                    }
                }
            });
        }
    }

    /**
     * On back button pressed.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // Back on any sub-screen returns to the device list; on the device list the dialog closes
        // only when haveLocalPlayerMode() is true, otherwise back is swallowed.
        if (mFrameId != AllPlayFrameID.AllPlayDevices) {
            show(AllPlayFrameID.AllPlayDevices);
        } else {
            if (AllPlayControllerInternal.getInstance().haveLocalPlayerMode())
                super.onBackPressed();
        }
    }

    /**
     * On progress volume seek bar changed.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d(TAG, "onProgressChanged");
        // Ignores programmatic changes such as setProgress in updateMasterVolume, so refreshing
        // the bar does not echo a volume command back to the player.
        if (!fromUser)
            return;
        // Members are rescaled from the old master value before the last line overwrites it;
        // reversing that order would make old and new equal and skip the rescale.
        updateVolumeAdapter(mCurrentMasterVolumeValue,progress);
        volumeBarPressed(true);
        AllPlayController.getInstance().getAllPlayPlayer().setVolume(progress);
        mCurrentMasterVolumeValue = progress;
    }

    /**
     * Update volume adapter that players volume in the group also updated
     * when master volume changed.
     *
     * @param previousMasterVolumeValue
     *            previous master volume value.
     * @param value
     *            new volume value.
     */
    private void updateVolumeAdapter(int previousMasterVolumeValue,int value) {
        // Acts only on the volume screen, and only when the list currently holds the volume
        // adapter.
        if (mFrameId != AllPlayFrameID.AllPlayVolume)
            return;

        if (!(mDeviceList.getAdapter() instanceof AllPlayVolumeListAdapter))
            return;

        AllPlayVolumeListAdapter adapter = (AllPlayVolumeListAdapter)mDeviceList.getAdapter();

        int max = mVolumeBar.getMax();

        // Skips moves that do not change the value and values outside 0 to the master bar's max.
        if (previousMasterVolumeValue != value && value <= max && value >= 0) {
            Zone zone = AllPlayController.getInstance().getAllPlayPlayer().getZone();

            if (zone == null) {
                return;
            }

            Log.d(TAG, "[updateVolumeAdapter] master volume " + value);

            /**
             * Apply master volume to all players in the group
             */
            List<Player> players = zone.getPlayers();

            /**
             * We need to calculate the diff of master volume
             */

            double current = previousMasterVolumeValue/(double)max;
            double newValue = value/(double)max;
            // Turning down scales each member's level by new/old; turning up scales each member's
            // headroom (1 minus level) by the ratio of new to old master headroom, so all members
            // reach max together. Example with max 100, old 50, new 75: ratio 0.25/0.5 = 0.5; a
            // member at 60 of 100 has headroom 0.4, which becomes 0.2, giving 80. Going down from
            // 50 to 25 instead takes that member from 60 to 30.
            if (previousMasterVolumeValue < value){
                current = 1 - current;
                newValue = 1 - newValue;

            }
            double playerFactor = 0;
            if (current != 0)
                playerFactor = newValue / current ;

            for (Player player : players) {
                int playerCurrentVolume = adapter.getVolumeBarValue(player);


                // Players for which the adapter reports a negative bar value are left out of the
                // rescale.
                if (playerCurrentVolume < 0)
                    continue;

                double factor = playerCurrentVolume / (double)player.getMaxVolume();

                if (previousMasterVolumeValue < value){
                    // When turning up, a member already at its max has zero headroom; that stays
                    // zero after scaling and is mapped back to full volume below, so the member
                    // stays at max.
                    if (factor == 1.0f)
                        factor = 0;
                    else
                        factor = 1 - factor;
                }

                factor = factor * playerFactor;

                if (previousMasterVolumeValue < value){
                    // Converts headroom back to a level; zero headroom becomes full volume.
                    if (factor == 0)
                        factor = 1;
                    else
                        factor = 1 - factor;
                }

                // Rounds half up on the player's own scale, e.g. 0.8 × 100 + 0.5 floors to 80;
                // members whose value would not change are skipped, so only real changes reach the
                // adapter.
                int newVolumeValue = (int) Math.floor(factor * player.getMaxVolume() + 0.5);


                if (newVolumeValue == playerCurrentVolume)
                    continue;

                Log.d(TAG, "[updateVolumeAdapter] update player " + player.getDisplayName()
                        + " to volume " + newVolumeValue);
                adapter.updatePlayerVolumeBar(player, newVolumeValue);
            }
        }
    }

    /**
     * On seek bar tracking starts.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "onStartTrackingTouch");
        // Captures the starting master value so the first onProgressChanged of the drag rescales
        // from it; for a group the volume screen is requested first, but because the switch is
        // posted, mFrameId still reads the device list until it runs.
        mCurrentMasterVolumeValue = seekBar.getProgress();
        showGroupVolumeIfNeeded();
        volumeBarPressed(true);
    }

    /**
     * On seek bar tracking stops.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears the pressed state on the current list adapter if it listens for it.
        volumeBarPressed(false);
    }

    /**
     * On volume seek bar pressed. Internal use only.
     */
    private void volumeBarPressed(boolean pressed) {
        // Forwards the master bar's pressed state to whichever adapter implements the pressed
        // listener; other adapters are left untouched.
        if (mDeviceList.getAdapter() instanceof AllPlayVolumeSeekBar.OnVolumeSeekBarPressedListener) {
            AllPlayVolumeSeekBar.OnVolumeSeekBarPressedListener listener =
                    (AllPlayVolumeSeekBar.OnVolumeSeekBarPressedListener) mDeviceList.getAdapter() ;
            listener.onVolumeSeekBarPressed(pressed);
        }
    }

    /**
     * On button clicked.
     */
    @Override
    public synchronized void onClick(View item) {
        /**
         * We don't support Party mode if only have one player
         */
        if (item.getId() == R.id.allplay_dialog_group_button) {
            // Grouping needs at least two party-mode-enabled players. With fewer, one of two
            // alerts appears: the single-player message when the number of available zones equals
            // the party-mode-enabled count, otherwise the interruptible-group message.
            if (AllPlayController.getInstance().getPartyModeEnabledPlayers().size() < 2) {
                if(AllPlayController.getInstance().getAvailableZones().size() == AllPlayController.getInstance().getPartyModeEnabledPlayers().size()) {
                    final AlertDialog partyModeGroupDialog = new AllPlayAlertDialog(
                            mContext,
                            mContext.getString(R.string.dialog_partymode_title),
                            mContext.getString(R.string.dialog_partymode_single_player_message));
                    // The alert is shown on a later pass of the button's message queue, after this
                    // click handler returns.
                    item.post(new Runnable() {
                        @Override
                        public void run() {
                            partyModeGroupDialog.show();
                        }
                    });
                } else {
                    final AlertDialog interruptedGroupDialog = new AllPlayAlertDialog(
                            mContext,
                            mContext.getString(R.string.dialog_interruptible_group_title),
                            mContext.getString(R.string.dialog_interruptible_group_message));
                    item.post(new Runnable() {
                        @Override
                        public void run() {
                            interruptedGroupDialog.show();
                        }
                    });
                }
            } else {
                // A new group is being created, so any zone left from an edit is dropped before
                // switching.
                mEditZone = null;
                show(AllPlayFrameID.AllPlayGroup);
            }

        } else if (item.getId() == R.id.allplay_dialog_cancel_button) {
            // Cancel abandons the create or edit picker and returns to the device list.
            mEditZone = null;
            show(AllPlayFrameID.AllPlayDevices);

        } else if (item.getId() == R.id.allplay_dialog_ok_button) {
            // OK acts only on a group picker; the task reads the selected players from that
            // adapter and uses the current frame to choose between create and edit.
            if (mDeviceList.getAdapter() instanceof AllPlayGroupListAdapter) {
                AllPlayGroupListAdapter adapter = (AllPlayGroupListAdapter)mDeviceList.getAdapter();

                ZoneTask zoneOperationTask = new ZoneTask(mContext,
                        adapter,
                        mFrameId);
                // From Honeycomb on, execute() runs tasks one at a time, so the thread pool
                // executor lets the zone task run in parallel with other tasks.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    zoneOperationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                } else {
                    zoneOperationTask.execute();
                }
            }
        }

    }

    /**
     * Callback to get notified that player device is selected for playback.
     */
    @Override
    public void onDeviceClicked() {
        // Picking a device closes the dialog, which also detaches controller listeners through
        // dismiss.
        dismiss();
    }

    /**
     * Callback to get notified that edit group is selected.
     */
    @Override
    public void OnEditGroupClicked(Zone zone) {
        // The zone must be set before show, because the posted switch falls back to the create
        // picker when mEditZone is null.
        mEditZone = zone;
        show(AllPlayFrameID.AllPlayEditGroup);
    }

    /**
     * Listener to receive notifications when devices are selected for a group by user.
     */
    @Override
    public void onGroupDeviceClicked(int selectedDevicesCount) {
        // On the edit picker OK stays enabled even with zero players selected; on the create
        // picker at least one device must be selected.
        mOkButton.setEnabled(
                (mFrameId == AllPlayFrameID.AllPlayEditGroup) || selectedDevicesCount > 0);
    }

    /**
     * Gets called when available zone list changes.
     */
    @Override
    public void onZoneListChanged(List<Zone> zoneList) {
        // Leaves the volume screen when the selected player no longer has a zone, then refreshes
        // the visibility of the button and the volume bar.
        if (mFrameId == AllPlayFrameID.AllPlayVolume
            && AllPlayController.getInstance().getAllPlayPlayer().getZone() == null) {
            // current zone is empty, go back
            show(AllPlayFrameID.AllPlayDevices);
        }

        updateGroupAndVolumeView();
    }

    /**
     * Gets called when a zone changes.
     */
    @Override
    public void onZoneChanged(Zone zone) {
        Log.d(TAG, "onZoneChanged");
        // On the volume screen this falls back to the device list when the selected player has
        // lost its zone, or when the changed zone is its zone and has shrunk to one player;
        // otherwise it rebuilds the volume screen so a new adapter reflects the current
        // membership. The master bar is refreshed on every screen.
        if (mFrameId == AllPlayFrameID.AllPlayVolume) {
            // Controller zone has been updated, lets check if we still need to
            // be in this screen of drop down
            if (AllPlayController.getInstance().getAllPlayPlayer().getZone() == null
                    || (zone.equals(AllPlayController.getInstance().getAllPlayPlayer().getZone())
                    && zone.getPlayers().size() == 1)) {
                // this was the last players in group, go back to device screen
                show(AllPlayFrameID.AllPlayDevices);
            } else {
                show(mFrameId);
            }
        }
        updateMasterVolume();
    }

    /**
     * Dismisses dialog. Internal use only.
     */
    @Override
    public void dismiss() {
        // Resets the shown flag and calls the controller's clearControllerEventListener before
        // closing; the static instance is cleared by the dismiss listener set in getInstance.
        sDialogShown = false;
        AllPlayController.getInstance().clearControllerEventListener();
        super.dismiss();
    }

    /**
     * Overrides onKeyDown to handle volume keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        int currentVolume = 0;
        // Without a selected player, volume keys fall through to the default handling, which
        // drives the music stream set in the constructor.
        if (!AllPlayController.getInstance().isAllPlayPlayerSelected()) {
            return super.onKeyDown(keyCode, event);
        }

        // Each press moves the player one step, clamped to 0..getMaxVolume(), e.g. a down press at
        // 0 stays at 0; returning true consumes the key so default handling does not run. A group
        // first requests the volume screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            showGroupVolumeIfNeeded();
            currentVolume = AllPlayController.getInstance().getAllPlayPlayer().getVolume();
            if (--currentVolume < 0) {
                currentVolume = 0;
            }
            AllPlayController.getInstance().getAllPlayPlayer().setVolume(currentVolume);
            return true;
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            showGroupVolumeIfNeeded();
            currentVolume = AllPlayController.getInstance().getAllPlayPlayer().getVolume();

            if (++currentVolume > AllPlayController.getInstance()
                    .getAllPlayPlayer().getMaxVolume()) {
                currentVolume = AllPlayController.getInstance().getAllPlayPlayer().getMaxVolume();
            }

            AllPlayController.getInstance().getAllPlayPlayer().setVolume(currentVolume);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // AllPlayControllerInternal.ControllerEventListener implementation.

    @Override
    public void onPlayerInputSelectorChanged(Player player, String selectorName) {
        // Not used here.
    }

    @Override
    public void onZonePlayerStateChanged() {
        // Not used here.
    }

    @Override
    public void onZoneCurrentlyPlayingItemChanged() {
        // Not used here.
    }

    @Override
    public void onPlayerVolumeChanged(Player player) {
        // Refreshes the master bar after a volume change, except while the user drags it or while
        // the volume adapter itself is setting that player's level, which would otherwise fight
        // the user's input.
        if (!AllPlayController.getInstance().isAllPlayPlayerSelected()) {
            return;
        }

        /**
         * When dragging the bar we change the player volume
         * we don't want to send the event back to update the volume.
         */
        if (mVolumeBar.isPressed()) {
            return;
        }

        if (mDeviceList.getAdapter() instanceof AllPlayVolumeListAdapter) {
            AllPlayVolumeListAdapter adapter = (AllPlayVolumeListAdapter)mDeviceList.getAdapter();
            /**
             * We don't want to update the master volume in case
             * the notification is triggered by master volume set
             */
            if (adapter.isPlayerSettingVolume(player)){
                return;
            }
        }

        updateMasterVolume();
    }

    @Override
    public void onUserChangePlayerVolume(Player player, int volume) {


        // Null players are ignored; otherwise the master bar is re-read from the zone so it
        // follows the member's change.
        if (player == null) return;

        updateMasterVolume();
    }

    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean volumeEnabled) {
        Log.d(TAG, "onAllPlayPlayerVolumeEnabledChangedNotification");
        // Visibility and the bar's enabled state are refreshed on every screen; the volume screen
        // is also rebuilt so its member rows pick up the change.
        updateGroupAndVolumeView();
        // volume toggled during volume op, refresh the volume screen
        if (mFrameId == AllPlayFrameID.AllPlayVolume) {
            show(AllPlayFrameID.AllPlayVolume);
        }
    }

    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean partyModeEnabled) {
        Log.d(TAG, "onZoneEnabledChanged");
        // Party-mode and interruptible changes are both handled as a change of the selected
        // player's zone, reusing onZoneChanged.
        onZoneChanged(AllPlayController.getInstance().getAllPlayPlayer().getZone());
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {
        Log.d(TAG, "onPlayerInterruptibleChanged");
        onZoneChanged(AllPlayController.getInstance().getAllPlayPlayer().getZone());
    }

    @Override
    public void onPlayerVolumeBarPressed(boolean trackingStart) {
        // Not used here.
    }

    ///////////////////////////////////////////////////////
    //
    // Internal classes / defines / utility functions.
    //
    ///////////////////////////////////////////////////////

    /**
     * Task is responsible for making add/remove devices operation on zone. Add
     * and Remove players from Zone call is asynchronous call, and so shown
     * progress dialog to user.
     */
    private class ZoneTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "ZoneTask";

        private Context mContext;

        private AllPlayGroupListAdapter mAdapter;

        /**
         * Time the progress dialog appeared, used in onPostExecute to decide whether to hold it on
         * screen longer.
         */
        private long mStartTime;

        private ProgressDialog mProgressDialog;

        /**
         * Frame at the moment OK was pressed; it decides between creating and editing a zone.
         */
        private AllPlayFrameID mId;

        public ZoneTask(Context context, AllPlayGroupListAdapter adapter, AllPlayFrameID id) {
            mContext = context;
            mAdapter = adapter;

            mId = id;
        }

        @Override
        protected void onPreExecute() {
            Log.v(TAG, "onPreExecute()");
            // Failure to build or show the progress dialog is logged and ignored, and the task
            // still runs.
            try {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(mContext.getString(R.string.allplay_please_wait));
                mProgressDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "[onPreExecute] " + e.toString());
            }
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Runs off the main thread: the selected players either form a new zone or become the
            // members of mEditZone, depending on the captured frame. Any other frame sends nothing
            // but still returns true; only a null adapter yields false.
            if (mAdapter != null) {
                List<Player> playerList = mAdapter.getSelectedPlayer();
                if (mId == AllPlayFrameID.AllPlayGroup) {
                    AllPlayController.getInstance().createZone(playerList);

                } else if (mId == AllPlayFrameID.AllPlayEditGroup) {
                    AllPlayController.getInstance().editZone(mEditZone, playerList);
                }

                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // If the operation took under one second, the main thread is held for a further full
            // second before the progress dialog closes.
            if (System.currentTimeMillis() - mStartTime < 1000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "onPostExecute - " + e);
                }
            }

            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "[onPostExecute] " + e.toString());
            }

            // Always returns to the device list afterwards; show here is the outer dialog's frame
            // switch.
            show(AllPlayFrameID.AllPlayDevices);
        }

    }

    /**
     * Defines all types of screen that can be displayed as part of dialog.
     */
    private static enum AllPlayFrameID {
        /**
         * Displays AllPlay compatible player devices present on network
         */
        AllPlayDevices,

        /**
         * Displays AllPlay compatible player devices to form new group
         */
        AllPlayGroup,

        /**
         * Displays AllPlay compatible player devices to edit existing group
         */
        AllPlayEditGroup,

        /**
         * Displays AllPlay compatible player devices so volume can be configured
         * for that device.
         */
        AllPlayVolume,

    }

    /**
     * Shows respective screen on dialog depending upon Id provided.
     * @param id frame id to be shown
     */
    private void show(final AllPlayFrameID id) {
        // Every screen change runs on the main looper, so callers on other threads can use this;
        // the old adapter is detached from controller events before it is replaced.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDeviceList.getAdapter() instanceof AllPlayBaseAdapter) {
                    ((AllPlayBaseAdapter)mDeviceList.getAdapter()).removeFromControllerEventListener();
                }

                mFrameId = id;

                // An edit request without a zone turns into the create picker, and any other
                // screen forgets the edit zone.
                if (mFrameId != AllPlayFrameID.AllPlayEditGroup) {
                    mEditZone = null;
                } else {
                    if (mEditZone == null) {
                        mFrameId = AllPlayFrameID.AllPlayGroup;
                    }
                }

                mGroupButton.setVisibility(
                        (mFrameId == AllPlayFrameID.AllPlayDevices) ? View.VISIBLE : View.GONE);

                // The OK/Cancel row appears only on the two group pickers, and the master volume
                // bar is hidden whenever that row is shown.
                mButtonsLayout.setVisibility((mFrameId == AllPlayFrameID.AllPlayGroup) ||
                        (mFrameId == AllPlayFrameID.AllPlayEditGroup) ? View.VISIBLE : View.GONE);

                // we show/hide volume at device level only
                mVolumeLayout.setVisibility(mButtonsLayout.isShown() ? View.GONE : View.VISIBLE);
                // On the device list, the volume bar's visibility depends only on whether a player
                // is selected.
                if (mFrameId == AllPlayFrameID.AllPlayDevices) {
                    // hide volume frame at no player selected state
                    mVolumeLayout.setVisibility(
                            (AllPlayController.getInstance().isAllPlayPlayerSelected())
                                    ? View.VISIBLE : View.GONE);
                    mTitleTextView.setText(Html.fromHtml(
                                    mContext.getString(R.string.allplay)));

                    // Every visit creates a fresh adapter, which the block after the branches
                    // registers for controller events.
                    AllPlayDeviceListAdapter adapter =
                            new AllPlayDeviceListAdapter(mContext,
                                                         AllPlayDeviceDialog.this,
                                                         AllPlayDeviceDialog.this);
                    mDeviceList.setAdapter(adapter);
                    // Update the group button & volume view
                    updateGroupAndVolumeView();

                } else if (mFrameId == AllPlayFrameID.AllPlayGroup) {

                    mTitleTextView.setText(mContext.getString(R.string.allplay_create_group));

                    // A null zone gives the create picker, while the edit branch below passes
                    // mEditZone.
                    AllPlayGroupListAdapter adapter = new AllPlayGroupListAdapter(mContext,
                            null,
                            AllPlayDeviceDialog.this);
                    mDeviceList.setAdapter(adapter);

                } else if (mFrameId == AllPlayFrameID.AllPlayEditGroup) {
                    mTitleTextView.setText(mContext.getString(R.string.allplay_edit_group));

                    AllPlayGroupListAdapter adapter = new AllPlayGroupListAdapter(mContext,
                            mEditZone,
                            AllPlayDeviceDialog.this);
                    mDeviceList.setAdapter(adapter);

                } else if (mFrameId == AllPlayFrameID.AllPlayVolume) {
                    // The volume screen always shows the master bar, whatever the earlier
                    // visibility rules set.
                    mVolumeLayout.setVisibility(View.VISIBLE);
                    mTitleTextView.setText(mContext.getString(R.string.allplay_volume));
                    AllPlayVolumeListAdapter adapter = new AllPlayVolumeListAdapter(mContext, mDeviceList, AllPlayDeviceDialog.this);
                    mDeviceList.setAdapter(adapter);
                }

                if (mDeviceList.getAdapter() instanceof AllPlayBaseAdapter) {
                    ((AllPlayBaseAdapter)mDeviceList.getAdapter()).addToControllerEventListener();
                }
            }
        });
    }

    /**
     * Updates the master volume bar value.
     */
    private void updateMasterVolume() {
        Log.d(TAG, "updateMasterVolume for zone");
        // Returns without change when no player is selected, the player has no zone, or the user
        // is dragging the bar; otherwise the bar takes the zone's range, level and enabled state.
        if (!AllPlayController.getInstance().isAllPlayPlayerSelected())
            return;

        if (AllPlayController.getInstance().getAllPlayPlayer().getZone() == null) {
            return;
        }

        if (mVolumeBar.isPressed()) {
            return;
        }

        Zone zone = AllPlayController.getInstance().getAllPlayPlayer().getZone();

        if (zone == null) {
            return;
        }

        mVolumeBar.setMax(zone.getMaxVolume());
        mVolumeBar.setProgress(zone.getVolume());
        updatePlayerVolumeBar(zone.isVolumeEnabled());
    }

    private void updateGroupAndVolumeView() {
        Log.d(TAG, "updateGroupAndVolumeView");
        // Posted to the main looper so it can be called from any thread; the group button shows
        // only on the device list, and the master bar only with a selected player on the device or
        // volume screen.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mGroupButton.setVisibility((mFrameId == AllPlayFrameID.AllPlayDevices)
                                            ? View.VISIBLE : View.GONE);

                mVolumeLayout.setVisibility(( AllPlayController.getInstance().isAllPlayPlayerSelected()
                                               && ((mFrameId == AllPlayFrameID.AllPlayDevices)
                                               || (mFrameId == AllPlayFrameID.AllPlayVolume)))
                                             ? View.VISIBLE : View.GONE);

                if (AllPlayController.getInstance().isAllPlayPlayerSelected())
                    updateMasterVolume();
            }

        });
    }

    /**
     * Update player volume.
     */
    private void updatePlayerVolumeBar(boolean volumeEnabled) {
        Log.d(TAG, "updatePlayerVolumeBar with enabled : " + volumeEnabled);
        // A disabled zone volume also dims the bar's progress drawable to alpha 100 of 255;
        // enabling restores full opacity.
        mVolumeBar.setEnabled(volumeEnabled);

        if (volumeEnabled) {
            mVolumeBar.getProgressDrawable().setAlpha(255);
        } else {
            mVolumeBar.getProgressDrawable().setAlpha(100);
        }
    }

    /**
     * If we have a group, showing the master volume screen when volume is changed.
     */
    private void showGroupVolumeIfNeeded() {
        Log.d(TAG, "showGroupVolumeIfNeeded");
        // Switches to the per-player volume screen only from the device list and only for a group
        // of more than one player. The zone is read once, as another thread may clear it.
        final Zone zone = AllPlayController.getInstance().getAllPlayPlayer().getZone();
        if (mFrameId == AllPlayFrameID.AllPlayDevices
                && AllPlayController.getInstance().isAllPlayPlayerSelected()
                && zone != null && zone.getPlayers().size() > 1) {
            show (AllPlayFrameID.AllPlayVolume);
        }
    }

}
