/*
 * Checks rules that need no speakers: how the now-playing text is built from a media item, how
 * out-of-range stream and playlist indexes fall back, and that each stream keeps its own track
 * history. The tests call AllPlayStreamerApplication, StreamContent and the AllPlay playlist and
 * stream-info types directly, with no screen. tearDown calls AppProcess.end after each test,
 * because these tests change shared static state such as the stream list.
 */
package uk.tellerex.com.allplaystreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qce.allplay.clicksdk.AllPlayLoopMode;
import com.qualcomm.qce.allplay.clicksdk.AllPlayMediaItem;
import com.qualcomm.qce.allplay.clicksdk.AllPlayPlaylist;
import com.qualcomm.qce.allplay.clicksdk.AllPlayShuffleMode;
import com.qualcomm.qce.allplay.clicksdk.AllPlayStreamInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

@RunWith(RobolectricTestRunner.class)
public class PlayingTextAndPlaylistRulesTest
{
    @After
    public void tearDown() throws ReflectiveOperationException
    {
        AppProcess.end();
    }

    /**
     * Builds a media item with the given artist and title and a fixed URL that none of these rules
     * reads.
     */
    private static AllPlayMediaItem item(String artist, String title)
    {
        AllPlayMediaItem item = new AllPlayMediaItem(title, "http://s/x");
        item.setArtist(artist);
        return item;
    }

    @Test
    public void thePlayingTextPrefersArtistAndTitleThenEitherThenNoData()
    {
        // The expected text is "artist - title" when both are non-empty, the non-empty one alone
        // when the other is empty, and "No stream data" when both are empty or the item is null.
        assertEquals("Band - Song", AllPlayStreamerApplication.GetPlayingText(item("Band", "Song")));
        assertEquals("Song", AllPlayStreamerApplication.GetPlayingText(item("", "Song")));
        assertEquals("Band", AllPlayStreamerApplication.GetPlayingText(item("Band", "")));
        assertEquals("No stream data", AllPlayStreamerApplication.GetPlayingText(item("", "")));
        assertEquals("No stream data", AllPlayStreamerApplication.GetPlayingText(null));
    }

    @Test
    public void streamAndPlaylistIndexesOutOfRangeFallBack()
    {
        // An unknown stream ID plays the first stream.
        assertEquals("Planet Rock", StreamContent.GetItemByIndex(9).DisplayName);

        // Adding null leaves the size unchanged. Adding at index 10 on a one-item list still lands
        // at index 1. Reading index 2 of the resulting two items gives null rather than an
        // exception.
        AllPlayPlaylist playlist = new AllPlayPlaylist();
        playlist.addItem(item("", "one"));
        playlist.addItem(null);
        playlist.addItem(10, item("", "two"));
        assertEquals(2, playlist.getSize());
        assertEquals("two", playlist.getItemAt(1).getTitle());
        assertNull(playlist.getItemAt(2));

        // A stream info whose index is 2 on a two-item playlist has no current item, and neither
        // does a default-built one.
        AllPlayStreamInfo pastTheEnd = new AllPlayStreamInfo(playlist, 2, 0, false, AllPlayLoopMode.NONE, AllPlayShuffleMode.LINEAR);
        assertNull(pastTheEnd.getCurrentItem());
        assertNull(new AllPlayStreamInfo().getCurrentItem());
    }

    @Test
    public void eachStreamKeepsItsOwnTrackHistoryWhenAnotherIsAdded()
    {
        // Records a track on Planet Rock. The list must not exceed five, so a stream is removed
        // before Jazz is added. Planet Rock's history must still hold only that track afterwards,
        // and the new Jazz stream must start with an empty history.
        StreamContent.StreamItem rock = StreamContent.ITEM_MAP.get("Planet Rock");
        rock.setM_LatestNowPlayingTrack("Band - Song");
        StreamContent.RemoveStream("BBC Radio 5 Live");
        StreamContent.AddStream("Jazz", "http://jazz.example.org/live", "");

        assertEquals(Arrays.asList("Band - Song"), new ArrayList<String>(rock.getM_RecentPlayingTracks()));
        assertTrue(StreamContent.ITEM_MAP.get("Jazz").getM_RecentPlayingTracks().isEmpty());
    }
}
