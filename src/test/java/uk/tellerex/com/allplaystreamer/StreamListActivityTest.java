/*
 * Drives the stream list screen and the add-stream screen through Robolectric. It checks the
 * listed streams and their persistence across a process restart, playback on the selected zone,
 * the play/pause button, and the volume message. It also covers add-stream validation with the
 * five-stream cap, JSON export and import, and a TRACK extra in the launching intent. Playback
 * results reach the zone and views asynchronously, so those checks go through AppProcess.waitFor
 * with a condition instead of asserting at once. Tests that play pick their zone before building
 * the activity, and tearDown calls AppProcess.end because the tests change static state such as
 * StreamContent and the current zone.
 */
package uk.tellerex.com.allplaystreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.qce.allplay.clicksdk.AllPlayController;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

@RunWith(RobolectricTestRunner.class)
public class StreamListActivityTest
{
    @After
    public void tearDown() throws ReflectiveOperationException
    {
        AppProcess.end();
    }

    /**
     * Collects each adapter item's toString. The assertions compare these with display names such
     * as "Planet Rock".
     */
    private static List<String> shownStreams(StreamListActivity activity)
    {
        ListView list = activity.findViewById(R.id.stream_list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    @Test
    public void firstStartListsTheDefaultsAndALaterStartTheSavedList() throws ReflectiveOperationException
    {
        // A first start shows the five default streams with Planet Rock first, under the app's
        // title.
        StreamListActivity activity = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        assertEquals("AllPlay Streamer", activity.getTitle().toString());
        assertEquals(5, shownStreams(activity).size());
        assertEquals("Planet Rock", shownStreams(activity).get(0));

        // A long press removes the stream, and the list is saved.
        ListView list = activity.findViewById(R.id.stream_list);
        // Position 1 is Primordial Radio in the default order. The item view is passed as null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertFalse(shownStreams(activity).contains("Primordial Radio"));

        // After a restart the new activity must show four streams. This shows the removal was
        // saved and read back, not replaced by the five defaults.
        AppProcess.restart();
        StreamListActivity later = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        assertEquals(4, shownStreams(later).size());
        assertFalse(shownStreams(later).contains("Primordial Radio"));
    }

    @Test
    public void tappingAStreamPlaysItOnTheSelectedSpeakerAndThePlayButtonToggles()
    {
        // The zone is chosen before the activity is built, so the tap below plays on Kitchen.
        Zone kitchen = AppProcess.zone("Kitchen");
        AllPlayController.getInstance().setCurrentZone(kitchen, false);
        StreamListActivity activity = Robolectric.buildActivity(StreamListActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.stream_list);
        // Position 2 is Absolute Rock Radio. The playlist's current item is expected to carry the
        // stream's display name as its title.
        shadowOf(list).performItemClick(2);
        AppProcess.waitFor("playing", () -> kitchen.getPlayerState() == PlayerState.PLAYING
                && AllPlayController.getInstance().getAllPlayPlayer().isPlaying());
        assertEquals("Absolute Rock Radio", kitchen.getPlaylist().getCurrentItem().getTitle());
        TextView nowPlaying = activity.findViewById(R.id.nowplaying_title);
        // With no track details, the now-playing title shows the stream's own name.
        AppProcess.waitFor("the stream's name", () -> nowPlaying.getText().toString().equals("Absolute Rock Radio"));
        View playPause = activity.findViewById(R.id.fab_playbackstate);
        assertTrue(playPause.isEnabled());

        // While playing, the button shows the pause icon. The first click pauses and swaps in the
        // play icon. The second click resumes the same stream.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(((ImageView) playPause).getDrawable()).getCreatedFromResId());

        playPause.performClick();
        AppProcess.waitFor("paused", () -> kitchen.getPlayerState() == PlayerState.PAUSED
                && shadowOf(((ImageView) playPause).getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_play);

        playPause.performClick();
        AppProcess.waitFor("playing again", () -> kitchen.getPlayerState() == PlayerState.PLAYING);
        assertEquals("Absolute Rock Radio", kitchen.getPlaylist().getCurrentItem().getTitle());
    }

    @Test
    public void aVolumeChangeShowsItsSnackbar()
    {
        Zone kitchen = AppProcess.zone("Kitchen");
        AllPlayController.getInstance().setCurrentZone(kitchen, false);
        Robolectric.buildActivity(StreamListActivity.class).setup();

        // The volume is changed on the zone itself, not through the screen. The Snackbar stub
        // shows its text as a Toast, which is why the Toast text is read.
        kitchen.setVolume(42);
        AppProcess.waitFor("the volume snackbar", () -> "Volume....42".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills both fields and clicks add. It then idles the main looper so Toasts posted by the
     * click have run before the caller asserts.
     */
    private static AddStream addStream(String name, String url)
    {
        AddStream screen = Robolectric.buildActivity(AddStream.class).setup().get();
        ((EditText) screen.findViewById(R.id.new_stream_name)).setText(name);
        ((EditText) screen.findViewById(R.id.new_stream_URL)).setText(url);
        screen.findViewById(R.id.add_stream_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void addStreamChecksEachFieldAndKeepsNamesUniqueWithinTheFreeCap()
    {
        // Both empty fields get the required-field error.
        AddStream empty = addStream("", "");
        assertEquals("This field is required", ((EditText) empty.findViewById(R.id.new_stream_name)).getError().toString());
        assertEquals("This field is required", ((EditText) empty.findViewById(R.id.new_stream_URL)).getError().toString());

        // A URL without a scheme leaves the name free of error, flags only the URL, and adds
        // nothing.
        AddStream noScheme = addStream("Jazz", "jazz.example.org/live");
        assertNull(((EditText) noScheme.findViewById(R.id.new_stream_name)).getError());
        assertEquals("Enter a URL such as http://host/stream", ((EditText) noScheme.findViewById(R.id.new_stream_URL)).getError().toString());
        assertFalse(StreamContent.ITEM_MAP.containsKey("Jazz"));

        // A name already in the list is refused with a Toast, even with a different URL.
        addStream("Planet Rock", "http://other.example.org/rock");
        assertEquals("Station Entry: Planet Rock Already Exists - Name Must Be Unique", ShadowToast.getTextOfLatestToast());

        // The five defaults already fill the cap, so a valid new stream is refused and the count
        // stays 5.
        addStream("Jazz", "http://jazz.example.org/live");
        assertEquals("Sorry, This free version only supports upto 5 streams.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, StreamContent.ITEMS.size());

        // Removing one stream frees a slot, so the same input that was refused is now added with
        // its URL.
        StreamContent.RemoveStream("BBC Radio 5 Live");
        addStream("Jazz", "http://jazz.example.org/live");
        assertEquals("http://jazz.example.org/live", StreamContent.ITEM_MAP.get("Jazz").URL);

        // Coming back from AddStream shows it.
        StreamListActivity activity = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        assertTrue(shownStreams(activity).contains("Jazz"));
    }

    /**
     * Calls the menu handler directly with a fake menu item, then idles the main looper so the
     * resulting Toast is shown before assertions.
     */
    private static void choose(ActivityController<StreamListActivity> screen, int menuItem)
    {
        screen.get().onOptionsItemSelected(new RoboMenuItem(menuItem));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void exportWritesTheListAndImportReadsItBack() throws IOException
    {
        // Grants the storage permission up front so the export and import actions can reach
        // external storage in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<StreamListActivity> screen = Robolectric.buildActivity(StreamListActivity.class).setup();
        File exported = new File(Environment.getExternalStorageDirectory(), "AllPlayStreamer/AllPlayStreams.json");

        // Before any export there is no file to import.
        choose(screen, R.id.action_import);
        assertEquals("No Import file found.", ShadowToast.getTextOfLatestToast());

        // Export writes all five streams as JSON to AllPlayStreamer/AllPlayStreams.json under
        // external storage, with each stream's name under a "Name" key.
        choose(screen, R.id.action_export);
        assertEquals("Exported 5 stream items to external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(exported.toPath()), "UTF-8").contains("\"Name\":\"BBC Radio 5 Live Sports Extra\""));

        // After Planet Rock is removed, the import brings it back at index 4, the last of five,
        // rather than at its former first place. The list screen shows it again.
        StreamContent.RemoveStream("Planet Rock");
        choose(screen, R.id.action_import);
        assertEquals("Imported stream items from external storage", ShadowToast.getTextOfLatestToast());
        assertEquals("Planet Rock", StreamContent.ITEMS.get(4).DisplayName);
        assertTrue(shownStreams(screen.get()).contains("Planet Rock"));

        // Overwrites the export with JSON cut off inside the first stream, which the import must
        // report as corrupt.
        try (FileWriter corrupt = new FileWriter(exported))
        {
            corrupt.write("{\"Version\":\"1\",\"Streams\":[{\"Name\":");
        }
        choose(screen, R.id.action_import);
        assertEquals("Import File Corrupt.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackExtraInTheLaunchingIntentPlaysOnTheSelectedSpeaker()
    {
        // Selects Lounge before launching with a TRACK extra naming a track URL. The zone must
        // start playing, and its current item carries the first stream's name, Planet Rock.
        Zone lounge = AppProcess.zone("Lounge");
        AllPlayController.getInstance().setCurrentZone(lounge, false);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), StreamListActivity.class)
                .putExtra("TRACK", "http://tracks.example.org/one.mp3");
        Robolectric.buildActivity(StreamListActivity.class, launch).setup();

        AppProcess.waitFor("playing the track", () -> lounge.getPlayerState() == PlayerState.PLAYING);
        assertEquals("Planet Rock", lounge.getPlaylist().getCurrentItem().getTitle());
    }
}
