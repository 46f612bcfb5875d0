/*
 * Robolectric tests of AllPlayDeviceDialog, opened from StreamListActivity's fab_fakeallplay
 * button. The dialog's one ListView swaps adapters as it changes screen: AllPlayDeviceListAdapter
 * for choosing a speaker, AllPlayGroupListAdapter for grouping, and AllPlayVolumeListAdapter for
 * each player's volume. The helpers tell the screens apart by adapter type and find rows by device
 * name through the adapter. The tests cover selection, creating, editing and breaking up a group,
 * the messages when too few speakers can group, and how the master bar and volume keys reach each
 * player. The "allplay.speakers" property picks other speaker files, and tearDown clears it.
 */
package com.qualcomm.qce.allplay.clicksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication;
import uk.tellerex.com.allplaystreamer.AppProcess;
import uk.tellerex.com.allplaystreamer.StreamListActivity;

@RunWith(RobolectricTestRunner.class)
public class AllPlayDeviceDialogTest
{
    /**
     * Used to check and steer the selection outside the dialog.
     */
    private final AllPlayController mController = AllPlayController.getInstance();
    /**
     * Holds the activity that opened the current dialog.
     */
    private StreamListActivity mScreen;

    @After
    public void tearDown() throws ReflectiveOperationException
    {
        // Drops the speaker file chosen in groupingWithFewerThanTwoPartySpeakersExplainsWhy, so it
        // does not carry into later tests.
        System.clearProperty("allplay.speakers");
        AppProcess.end();
    }

    /**
     * Taps the now-playing screen's speaker button and returns the dialog it opens.
     */
    private AllPlayDeviceDialog openDialog()
    {
        // The speakers must be known before the screen is built, or the dialog opens with no rows.
        AppProcess.waitFor("the speakers", () -> !mController.getAvailableZones().isEmpty());
        // setup() takes the activity through create, start and resume, so its now-playing fragment
        // and button exist.
        mScreen = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        mScreen.findViewById(uk.tellerex.com.allplaystreamer.R.id.fab_fakeallplay).performClick();
        // The dialog appears through the looper, so both its type and its showing state are
        // polled.
        AppProcess.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AllPlayDeviceDialog
                && ShadowDialog.getLatestDialog().isShowing());
        final AllPlayDeviceDialog dialog = (AllPlayDeviceDialog) ShadowDialog.getLatestDialog();
        // The speaker list is filled after the dialog shows; its adapter marks the device screen
        // as ready.
        AppProcess.waitFor("the speakers", () -> list(dialog).getAdapter() instanceof AllPlayDeviceListAdapter);
        return dialog;
    }

    private static ListView list(AllPlayDeviceDialog dialog)
    {
        return (ListView) dialog.findViewById(R.id.allplay_dialog_devices_list);
    }

    private static View row(AllPlayDeviceDialog dialog, int position)
    {
        // Each call asks the adapter for a fresh row (no view to reuse), so a row exists for any
        // position whether or not the ListView has laid it out.
        return list(dialog).getAdapter().getView(position, null, list(dialog));
    }

    private static View deviceRow(AllPlayDeviceDialog dialog, String name)
    {
        for (int i = 0; i < list(dialog).getAdapter().getCount(); i++)
        {
            View row = row(dialog, i);
            TextView rowName = row.findViewById(R.id.allplay_device_name);
            // Rows without a name view, such as the group screen's instruction row, are skipped.
            if (rowName != null && rowName.getText().toString().equals(name))
            {
                return row;
            }
        }
        // Fails the test when no row has that name, instead of returning null.
        throw new AssertionError("No row " + name);
    }

    private static void waitForGroupScreen(final AllPlayDeviceDialog dialog)
    {
        // The group adapter in the list is the only sign that the group screen is showing.
        AppProcess.waitFor("the group screen", () -> list(dialog).getAdapter() instanceof AllPlayGroupListAdapter);
    }

    private static void waitForDeviceScreen(final AllPlayDeviceDialog dialog)
    {
        AppProcess.waitFor("the device screen", () -> list(dialog).getAdapter() instanceof AllPlayDeviceListAdapter);
    }

    private boolean hasZone(String name)
    {
        // Matches on display name, so a group is found by its joined name, e.g. "Kitchen +
        // Lounge".
        for (Zone zone : mController.getAvailableZones())
        {
            if (zone.getDisplayName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void choosingASpeakerSelectsItAndClosesTheDialog()
    {
        AllPlayDeviceDialog dialog = openDialog();
        // Four speakers and no selection yet, so the volume area is hidden.
        assertEquals(4, list(dialog).getAdapter().getCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.allplay_dialog_volume_layout).getVisibility());

        // A plain tap on a speaker row selects it and closes the dialog.
        deviceRow(dialog, "Lounge").performClick();
        AppProcess.waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals("Lounge", mController.getAllPlayPlayer().getDisplayName());

        // Opened again, the lounge is checked.
        AllPlayDeviceDialog again = openDialog();
        // On the device screen the name view's checked state marks the current zone.
        assertTrue(((CheckedTextView) deviceRow(again, "Lounge").findViewById(R.id.allplay_device_name)).isChecked());
        assertFalse(((CheckedTextView) deviceRow(again, "Kitchen").findViewById(R.id.allplay_device_name)).isChecked());
    }

    private static void check(AllPlayDeviceDialog dialog, String name, boolean checked)
    {
        // Clicks only when the state differs, so the box ends at the wanted state whatever it was.
        CheckBox box = deviceRow(dialog, name).findViewById(R.id.allplay_device_checkbox);
        if (box.isChecked() != checked)
        {
            box.performClick();
        }
    }

    private static boolean isChecked(AllPlayDeviceDialog dialog, String name)
    {
        return ((CheckBox) deviceRow(dialog, name).findViewById(R.id.allplay_device_checkbox)).isChecked();
    }

    @Test
    public void aGroupIsCreatedEditedAndDeletedAndThePlayingStreamStaysWithIt()
    {
        Zone kitchen = AppProcess.zone("Kitchen");
        mController.setCurrentZone(kitchen, false);
        // Stream 1 is "Primordial Radio", checked again once the group plays it.
        AllPlayStreamerApplication.PlayItemByStreamID(1);
        AppProcess.waitFor("playing", () -> kitchen.getPlayerState() == PlayerState.PLAYING);

        final AllPlayDeviceDialog dialog = openDialog();
        // The group button swaps the list to the group adapter in the same dialog.
        dialog.findViewById(R.id.allplay_dialog_group_button).performClick();
        waitForGroupScreen(dialog);
        // The instruction, then the three party-mode speakers; the garage can't join.
        assertEquals(4, list(dialog).getAdapter().getCount());
        // Row 0 is the instruction, so the speakers start at row 1.
        assertEquals("Check the speakers that should play together.",
                ((TextView) row(dialog, 0).findViewById(R.id.allplay_instruction)).getText().toString());
        // The current zone's speaker starts checked.
        assertTrue(isChecked(dialog, "Kitchen"));
        check(dialog, "Lounge", true);
        // OK builds the group with the kitchen as lead, returns to the device screen, and moves
        // playback to the group.
        dialog.findViewById(R.id.allplay_dialog_ok_button).performClick();
        AppProcess.waitFor("the group", () -> hasZone("Kitchen + Lounge") && list(dialog).getAdapter() instanceof AllPlayDeviceListAdapter);
        assertEquals("Kitchen + Lounge", mController.getAllPlayPlayer().getDisplayName());
        assertTrue(mController.getAllPlayPlayer().isPlaying());
        assertEquals("Primordial Radio", mController.getAllPlayPlayer().getCurrentItem().getTitle());

        // The edit button on a group row opens the group screen with its members already checked.
        deviceRow(dialog, "Kitchen + Lounge").findViewById(R.id.allplay_device_edit_button).performClick();
        waitForGroupScreen(dialog);
        assertTrue(isChecked(dialog, "Kitchen"));
        assertTrue(isChecked(dialog, "Lounge"));
        assertFalse(isChecked(dialog, "Bedroom"));
        check(dialog, "Bedroom", true);
        dialog.findViewById(R.id.allplay_dialog_ok_button).performClick();
        AppProcess.waitFor("the edited group", () -> hasZone("Kitchen + Lounge + Bedroom") && list(dialog).getAdapter() instanceof AllPlayDeviceListAdapter);
        // Kitchen, Lounge and Bedroom in one group plus the Garage make two zones.
        assertEquals(2, mController.getAvailableZones().size());

        deviceRow(dialog, "Kitchen + Lounge + Bedroom").findViewById(R.id.allplay_device_edit_button).performClick();
        waitForGroupScreen(dialog);
        check(dialog, "Kitchen", false);
        check(dialog, "Lounge", false);
        check(dialog, "Bedroom", false);
        // With every box cleared, OK stays enabled, and pressing it breaks the group up.
        assertTrue(dialog.findViewById(R.id.allplay_dialog_ok_button).isEnabled());
        dialog.findViewById(R.id.allplay_dialog_ok_button).performClick();
        // Back to the four single speakers, the bedroom included.
        AppProcess.waitFor("single speakers", () -> mController.getAvailableZones().size() == 4 && hasZone("Bedroom"));
    }

    @Test
    public void groupingWithFewerThanTwoPartySpeakersExplainsWhy() throws Exception
    {
        // Each pair is a speaker file from the test resources and the message title expected for
        // it.
        String[][] cases = {
                {"speakers-single.txt", "Only one speaker"},
                {"speakers-one-party.txt", "Speakers unavailable"}};
        for (String[] speakers : cases)
        {
            // The property is set between end and restart, so the next start reads the new speaker
            // file.
            AppProcess.end();
            System.setProperty("allplay.speakers", getClass().getResource("/" + speakers[0]).getPath());
            AppProcess.restart();
            // Waits for that file's "Study" speaker before opening the dialog.
            AppProcess.zone("Study");
            mScreen = Robolectric.buildActivity(StreamListActivity.class).setup().get();
            mScreen.findViewById(uk.tellerex.com.allplaystreamer.R.id.fab_fakeallplay).performClick();
            AppProcess.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AllPlayDeviceDialog);
            AllPlayDeviceDialog dialog = (AllPlayDeviceDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.allplay_dialog_group_button).performClick();
            // With too few party speakers, the group button shows an AllPlayAlertDialog instead of
            // the group screen.
            AppProcess.waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AllPlayAlertDialog);
            AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(speakers[1], shadowOf(message).getTitle().toString());
            message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppProcess.waitFor("OK to close it", () -> !message.isShowing());
            // Closes the device dialog before the next case opens its own.
            dialog.dismiss();
        }
    }

    private static int volumeBar(AllPlayDeviceDialog dialog, Player player)
    {
        // The volume screen's adapter holds each player's bar value; only valid once that adapter
        // is in the list.
        return ((AllPlayVolumeListAdapter) list(dialog).getAdapter()).getVolumeBarValue(player);
    }

    @Test
    public void theMasterBarScalesAGroupsPlayersAndTheVolumeKeysStepWithinRange()
    {
        Zone kitchen = AppProcess.zone("Kitchen");
        Zone lounge = AppProcess.zone("Lounge");
        final Player kitchenPlayer = kitchen.getLeadPlayer();
        final Player loungePlayer = lounge.getLeadPlayer();
        kitchenPlayer.setVolume(80);
        loungePlayer.setVolume(40);
        // Grouped with the kitchen as lead, at 80 and 40.
        mController.createZone(Arrays.asList(kitchenPlayer, loungePlayer));
        final Zone group = AppProcess.zone("Kitchen + Lounge");
        mController.setCurrentZone(group, false);

        final AllPlayDeviceDialog dialog = openDialog();
        final AllPlayVolumeSeekBar master = dialog.findViewById(R.id.allplay_volume_bar);
        // The master bar shows the loudest player, 80, on a 0 to 100 scale.
        AppProcess.waitFor("the master volume", () -> master.getProgress() == 80 && master.getMax() == 100);
        // With a zone selected, the volume area is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.allplay_dialog_volume_layout).getVisibility());

        // Touching the master bar of a group opens the players' bars.
        dialog.onStartTrackingTouch(master);
        // Touching the master bar of a group swaps the list to the per-player volume screen.
        AppProcess.waitFor("the volume screen", () -> list(dialog).getAdapter() instanceof AllPlayVolumeListAdapter);
        assertEquals(80, volumeBar(dialog, kitchenPlayer));
        assertEquals(40, volumeBar(dialog, loungePlayer));

        // Down from 80 to 40 halves each player.
        master.setProgress(40);
        // The bar is moved first so its progress matches; the dialog's listener then scales each
        // player: 80 × 40/80 = 40 and 40 × 40/80 = 20.
        dialog.onProgressChanged(master, 40, true);
        assertEquals(40, volumeBar(dialog, kitchenPlayer));
        assertEquals(20, volumeBar(dialog, loungePlayer));
        // Up from 40 to 80 scales each player's headroom by 0.2 / 0.6.
        master.setProgress(80);
        // The results match each player gaining the same share of its room to 100: kitchen 40 + 60
        // × 40/60 = 80, lounge 20 + 80 × 40/60 ≈ 73.
        dialog.onProgressChanged(master, 80, true);
        assertEquals(80, volumeBar(dialog, kitchenPlayer));
        assertEquals(73, volumeBar(dialog, loungePlayer));
        // Letting go sends the bar values to the speakers; the group's volume is then its loudest
        // player, 80.
        dialog.onStopTrackingTouch(master);
        AppProcess.waitFor("the players' volumes", () -> kitchenPlayer.getVolume() == 80 && loungePlayer.getVolume() == 73 && group.getVolume() == 80);

        // Dragging a player's own bar sets that player, and the master bar follows the loudest.
        View kitchenRow = row(dialog, 0);
        SeekBar kitchenBar = kitchenRow.findViewById(R.id.allplay_player_volume_bar);
        kitchenBar.setProgress(30);
        // Calls the row's own listener as a drag would.
        shadowOf(kitchenBar).getOnSeekBarChangeListener().onProgressChanged(kitchenBar, 30, true);
        // The kitchen drops to 30, so the master follows the lounge's 73.
        AppProcess.waitFor("the kitchen's volume", () -> kitchenPlayer.getVolume() == 30 && master.getProgress() == 73);

        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // The dialog consumes the volume key (true), and one press raises the group by one, 73 to
        // 74.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        AppProcess.waitFor("one step up", () -> group.getVolume() == 74);
        group.setVolume(100);
        dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        // At 100 an up press stays at 100.
        AppProcess.waitFor("the top", () -> group.getVolume() == 100);
        group.setVolume(0);
        dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        // At 0 a down press stays at 0, and it reaches each player, the kitchen included.
        AppProcess.waitFor("the bottom", () -> group.getVolume() == 0 && kitchenPlayer.getVolume() == 0);
    }
}
