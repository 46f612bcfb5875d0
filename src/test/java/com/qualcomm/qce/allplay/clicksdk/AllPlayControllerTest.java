/*
 * Robolectric tests that drive the AllPlayController singleton against the speakers PlayerManager
 * finds: Lounge, Kitchen, Bedroom and Garage. Each test looks a zone up with AppProcess.zone and
 * selects it with setCurrentZone. It then starts a stream through AllPlayStreamerApplication or
 * the player, and polls with AppProcess.waitFor, because results arrive through the main looper.
 * AppProcess.restart and kill reset the process's static state to mimic the next app start,
 * keeping the speakers and the saved choice. tearDown resets everything, so each test starts from
 * four ungrouped speakers.
 */
package com.qualcomm.qce.allplay.clicksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication;
import uk.tellerex.com.allplaystreamer.AppProcess;

@RunWith(RobolectricTestRunner.class)
public class AllPlayControllerTest
{
    /**
     * The Robolectric application; the saved preference and the posted notification are both read
     * through it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AllPlayController mController = AllPlayController.getInstance();

    @After
    public void tearDown() throws ReflectiveOperationException
    {
        // end() waits until the speakers have been found, then clears every static the controller
        // and app hold, speakers included.
        AppProcess.end();
    }

    private String savedZone()
    {
        // Reads the controller's own preference: the "prefAllPlay" file, key "selectedDevice", or
        // "" when nothing is saved.
        SharedPreferences prefs = mContext.getSharedPreferences("prefAllPlay", Context.MODE_PRIVATE);
        // The value lists the zone's player IDs, each followed by a comma, e.g. "spk-lounge," or
        // "spk-lounge,spk-kitchen,".
        return prefs.getString("selectedDevice", "");
    }

    private Notification nowPlayingNotification()
    {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The now-playing notification is posted with ID 1; when none is posted the result is
        // null, which notificationOffers checks.
        return shadowOf(manager).getNotification(1);
    }

    private boolean notificationOffers(String action)
    {
        Notification notification = nowPlayingNotification();
        // The first action is the play/pause toggle: "Pause" while playing and "Play" while
        // paused, as the next test shows.
        return notification != null && notification.actions[0].title.toString().equals(action);
    }

    @Test
    public void theStartFindsTheSpeakersAndTheChosenOneIsReconnectedOnTheNextStart() throws ReflectiveOperationException
    {
        Zone lounge = AppProcess.zone("Lounge");
        // All four speakers are found on start, and none is selected until setCurrentZone.
        assertEquals(4, mController.getAvailableZones().size());
        assertFalse(mController.isAllPlayPlayerSelected());

        mController.setCurrentZone(lounge, false);
        // Selecting saves the zone's player IDs at once, before any playback.
        assertEquals("spk-lounge,", savedZone());
        // Stream 0 is "Planet Rock", as the assertion after the restart checks.
        AllPlayStreamerApplication.PlayItemByStreamID(0);
        AppProcess.waitFor("playing", () -> lounge.getPlayerState() == PlayerState.PLAYING);

        // restart keeps storage and speakers, so the controller must reconnect from the saved
        // preference alone, without another setCurrentZone.
        AppProcess.restart();
        AppProcess.waitFor("the reconnect", () -> mController.isAllPlayPlayerSelected()
                && lounge.equals(mController.getAllPlayPlayer().getZone()) && mController.getAllPlayPlayer().isPlaying());
        // The reconnect picks up the item the speaker was already playing rather than starting
        // anything new.
        assertEquals("Planet Rock", mController.getAllPlayPlayer().getCurrentItem().getTitle());
    }

    @Test
    public void aRememberedSpeakerIsFoundAgainInsideAGroup() throws ReflectiveOperationException
    {
        Zone lounge = AppProcess.zone("Lounge");
        Zone kitchen = AppProcess.zone("Kitchen");
        mController.setCurrentZone(lounge, false);
        AllPlayStreamerApplication.PlayItemByStreamID(2);
        AppProcess.waitFor("playing", () -> lounge.getPlayerState() == PlayerState.PLAYING);

        // kill(true) keeps the speakers, so the grouping done next survives into the restart.
        AppProcess.kill(true);
        // Meanwhile another controller adds the kitchen to the lounge's zone.
        PlayerManager speakers = PlayerManager.getInstance(mContext);
        // A separate start/stop pair, because after kill no running PlayerManager is left to
        // regroup the speakers.
        speakers.start();
        // Makes the lounge the lead and adds the kitchen's players, so the saved "spk-lounge," now
        // matches only part of a zone.
        speakers.createZone(lounge.getLeadPlayer(), new ArrayList<>(kitchen.getPlayers()));
        speakers.stop();
        AppProcess.restart();

        // Finding the lounge inside the group rewrites the saved value to every player in it, lead
        // first.
        AppProcess.waitFor("the reconnect", () -> mController.isAllPlayPlayerSelected() && mController.getAllPlayPlayer().isPlaying()
                && savedZone().equals("spk-lounge,spk-kitchen,"));
        // A group's display name joins its players' names with " + ", lead first.
        assertEquals("Lounge + Kitchen", mController.getAllPlayPlayer().getDisplayName());
    }

    @Test
    public void movingToAnotherSpeakerPlaysTheStreamTheListenerReturns()
    {
        Zone kitchen = AppProcess.zone("Kitchen");
        final Zone lounge = AppProcess.zone("Lounge");
        mController.setCurrentZone(kitchen, false);
        AllPlayStreamerApplication.PlayItemByStreamID(0);
        AppProcess.waitFor("playing", () -> kitchen.getPlayerState() == PlayerState.PLAYING);

        // Only onAllPlayPlayerChanged does anything here: its return value decides what the new
        // zone plays; the others are empty.
        mController.setAllPlayListener(new AllPlayListener()
        {
            public void onAllPlayAvailabilityChanged(boolean isAvailable) { }
            public void onLocalPlayerSelected(AllPlayStreamInfo streamInfo) { }
            public void onAllPlayPlayerLost(AllPlayStreamInfo streamInfo) { }
            public AllPlayStreamInfo onAllPlayPlayerChanged(AllPlayPlayer player, AllPlayStreamInfo streamInfo)
            {
                // Returns a one-item stream named "chosen" at index 0, in place of the kitchen's
                // "Planet Rock".
                return new AllPlayStreamInfo(new AllPlayMediaItem("chosen", "http://s/chosen"), 0, false);
            }
            public void onError(AllPlayError error) { }
            public boolean shouldConnectToLastSelectedPlayer(AllPlayPlayer player, AllPlayStreamInfo streamInfo) { return true; }
            public AllPlayStreamInfo onAllPlayPlayerSelected(AllPlayPlayer player) { return null; }
        });
        // Switching zones while playing calls onAllPlayPlayerChanged with the playing stream.
        mController.setCurrentZone(lounge, false);
        AppProcess.waitFor("the chosen stream", () -> lounge.getPlayerState() == PlayerState.PLAYING);
        assertEquals("chosen", lounge.getPlaylist().getCurrentItem().getTitle());
    }

    @Test
    public void aSelectedSpeakerThatDisappearsIsDroppedButRemembered()
    {
        Zone lounge = AppProcess.zone("Lounge");
        mController.setCurrentZone(lounge, false);
        AppProcess.waitFor("the selection", () -> mController.isAllPlayPlayerSelected());

        // Another controller groups the lounge into the kitchen's zone.
        PlayerManager speakers = PlayerManager.getInstance(mContext);
        Zone kitchen = AppProcess.zone("Kitchen");
        // Moving the lounge's player into the kitchen's zone makes the selected lounge zone
        // vanish.
        speakers.createZone(kitchen.getLeadPlayer(), new ArrayList<>(lounge.getPlayers()));

        AppProcess.waitFor("the loss", () -> !mController.isAllPlayPlayerSelected());
        // The saved choice is kept after the loss, so a later start can look for the lounge again.
        assertEquals("spk-lounge,", savedZone());
    }

    @Test
    public void theNotificationShowsThePlayingStreamAndItsActionsAndBroadcastsReachTheSpeaker() throws Exception
    {
        Zone kitchen = AppProcess.zone("Kitchen");
        mController.setCurrentZone(kitchen, false);
        AllPlayStreamerApplication.PlayItemByStreamID(0);
        // While playing, the text shows the stream title "Planet Rock", and the title matches it.
        AppProcess.waitFor("the Pause action", () -> kitchen.getPlayerState() == PlayerState.PLAYING && notificationOffers("Pause")
                && "Planet Rock".equals(nowPlayingNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertEquals("Planet Rock", nowPlayingNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Sending the action's PendingIntent acts as the user's tap: the speaker pauses, and the
        // text becomes "Paused".
        nowPlayingNotification().actions[0].actionIntent.send();
        AppProcess.waitFor("the Play action", () -> kitchen.getPlayerState() == PlayerState.PAUSED && notificationOffers("Play")
                && "Paused".equals(nowPlayingNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

        // The same slot now holds "Play", so sending it again resumes.
        nowPlayingNotification().actions[0].actionIntent.send();
        AppProcess.waitFor("playing again", () -> kitchen.getPlayerState() == PlayerState.PLAYING && notificationOffers("Pause"));

        // A SET_VOLUME broadcast with extra "VOLUME" sets the current speaker's volume, here 30.
        mContext.sendBroadcast(new Intent(AllPlayStreamerApplication.SET_VOLUME).putExtra("VOLUME", 30));
        AppProcess.waitFor("the volume", () -> kitchen.getVolume() == 30);

        // A SET_STREAM broadcast with extra "ID" plays that stream index; index 3 is "BBC Radio 5
        // Live".
        mContext.sendBroadcast(new Intent(AllPlayStreamerApplication.SET_STREAM).putExtra("ID", 3));
        AppProcess.waitFor("the new stream", () -> kitchen.getPlayerState() == PlayerState.PLAYING
                && kitchen.getPlaylist().getCurrentItem().getTitle().equals("BBC Radio 5 Live"));
        // The notification title follows the new stream, not only the speaker.
        AppProcess.waitFor("its notification", () -> "BBC Radio 5 Live".equals(
                nowPlayingNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
    }

    /**
     * Flattens a playlist to its titles in order, so a whole reorder can be checked with one
     * equals.
     */
    private static List<String> titles(AllPlayPlaylist playlist)
    {
        List<String> titles = new ArrayList<String>();
        for (AllPlayMediaItem item : playlist.getItems())
        {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void theLibrarysCallsOnTheCurrentZoneWorkThroughTheSpeakers()
    {
        Zone bedroom = AppProcess.zone("Bedroom");
        mController.setCurrentZone(bedroom, false);
        // The player is read right after selection; all later calls go through this one object.
        final AllPlayPlayer player = mController.getAllPlayPlayer();
        List<AllPlayMediaItem> items = Arrays.asList(new AllPlayMediaItem("one", "http://s/1"),
                new AllPlayMediaItem("two", "http://s/2"), new AllPlayMediaItem("three", "http://s/3"));
        // The second argument picks the start item: index 1, "two", out of the three.
        player.play(new AllPlayStreamInfo(new AllPlayPlaylist(items), 1, 0, false, AllPlayLoopMode.NONE, AllPlayShuffleMode.LINEAR));
        AppProcess.waitFor("item two", () -> player.isPlaying() && player.getCurrentPlaylistIndex() == 1
                && player.getPlaylist().getSize() == 3);

        player.next();
        AppProcess.waitFor("item three", () -> player.getCurrentItem().getTitle().equals("three") && player.isPlaying());
        // At the last item with loop mode NONE there is no next item.
        assertNull(player.getNextItem());
        player.previous();
        AppProcess.waitFor("item two again", () -> player.getCurrentPlaylistIndex() == 1);
        // play(int) jumps to an index: "one" at 0.
        player.play(0);
        AppProcess.waitFor("item one", () -> player.getCurrentPlaylistIndex() == 0);
        player.seekTo(5000);
        AppProcess.waitFor("the seek", () -> player.getCurrentPosition() == 5000);

        player.setLooping(AllPlayLoopMode.ALL);
        AppProcess.waitFor("looping", () -> player.isLooping() && player.getLoopMode() == AllPlayLoopMode.ALL);
        player.setShuffle(AllPlayShuffleMode.SHUFFLE);
        AppProcess.waitFor("shuffle", () -> player.getShuffleMode() == AllPlayShuffleMode.SHUFFLE);
        player.setShuffle(AllPlayShuffleMode.LINEAR);
        AppProcess.waitFor("linear", () -> player.getShuffleMode() == AllPlayShuffleMode.LINEAR);

        // Inserting "zero" at 0 pushes the playing "one" from index 0 to 1, so the current index
        // follows the item, not the slot.
        player.addAllPlayMediaItem(0, new AllPlayMediaItem("zero", "http://s/0"));
        AppProcess.waitFor("the added item", () -> titles(player.getPlaylist()).equals(Arrays.asList("zero", "one", "two", "three"))
                && player.getCurrentPlaylistIndex() == 1);
        // With these arguments the item at 0 ends up last, [zero, one, two, three] becomes [one,
        // two, three, zero], and "one" is current at index 0 again.
        player.moveAllPlayMediaItems(0, 1, 3);
        AppProcess.waitFor("the moved item", () -> titles(player.getPlaylist()).equals(Arrays.asList("one", "two", "three", "zero"))
                && player.getCurrentPlaylistIndex() == 0);
        // Removes the two items from index 1, "two" and "three", leaving [one, zero].
        player.removeAllPlayMediaItems(1, 2);
        AppProcess.waitFor("the removed items", () -> titles(player.getPlaylist()).equals(Arrays.asList("one", "zero")));
        // "zero" now follows "one", the item still playing.
        assertEquals("zero", player.getNextItem().getTitle());

        player.pause();
        AppProcess.waitFor("paused", () -> player.getPlayerState() == AllPlayPlayerState.PAUSED);
        player.play();
        AppProcess.waitFor("resumed", () -> player.getPlayerState() == AllPlayPlayerState.PLAYING);
        player.stop();
        // Stop is checked on the zone itself, since the player reports only PLAYING or PAUSED
        // states here.
        AppProcess.waitFor("stopped", () -> bedroom.getPlayerState() == PlayerState.STOPPED);

        player.setVolume(40);
        AppProcess.waitFor("the volume", () -> player.getVolume() == 40);
        // The player reports 50 as its maximum, so 40 lies within range.
        assertEquals(50, player.getMaxVolume());
        assertTrue(player.isVolumeEnabled());
        assertEquals("Bedroom", player.getDisplayName());
    }

    @Test
    public void aRefusedRequestReachesThePlayerListener()
    {
        Zone garage = AppProcess.zone("Garage");
        mController.setCurrentZone(garage, false);
        final AllPlayPlayer player = mController.getAllPlayPlayer();
        // A one-item playlist with no looping, so there is nothing to skip to.
        player.play(new AllPlayStreamInfo(new AllPlayMediaItem("only", "http://s/only"), 0, false));
        AppProcess.waitFor("playing", () -> player.isPlaying());

        final List<AllPlayError> errors = new ArrayList<AllPlayError>();
        // Set after playback starts; only onRequestError records anything.
        player.setAllPlayPlayerListener(new AllPlayPlayerListener()
        {
            public void onPlayerStateChanged(AllPlayPlayer p) { }
            public void onVolumeChanged(AllPlayPlayer p) { }
            public void onPlayBackInterrupted(AllPlayPlayer p) { }
            public void onNowPlayingItemChanged(AllPlayPlayer p) { }
            public void onPlaybackError(AllPlayPlayer p, int code, AllPlayError error, String message) { }
            public void onVolumeEnabled(AllPlayPlayer p) { }
            public void onRequestError(AllPlayPlayer p, AllPlayError error) { errors.add(error); }
            public void onPlaylistChanged(AllPlayPlayer p) { }
        });
        // The last item has no next one.
        player.next();
        // The refused next() comes back as INVALID_STATE through onRequestError, not as a playback
        // error.
        AppProcess.waitFor("the error", () -> errors.contains(AllPlayError.INVALID_STATE));
    }
}
