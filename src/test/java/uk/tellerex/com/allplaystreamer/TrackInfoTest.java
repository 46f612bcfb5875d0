/*
 * Checks the track details shown while a stream plays: the text loaded into the WebView, the genre
 * tags, and the image that takes the place of the stream logo. All HTTP requests go through a
 * local Last.fm server that each test reaches via the http.proxyHost and http.proxyPort
 * properties. setUp starts that server, points the proxy at the port it reports, selects Kitchen,
 * and gives Planet Rock a logo URL, all before building the activity. tearDown clears the proxy,
 * stops the server and ends the app process. Text, tags and image arrive separately and
 * asynchronously, so each check waits for all of them together.
 */
package uk.tellerex.com.allplaystreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualcomm.qce.allplay.clicksdk.AllPlayController;
import com.qualcomm.qce.allplay.clicksdk.AllPlayMediaItem;
import com.qualcomm.qce.allplay.clicksdk.AllPlayStreamInfo;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lastfm.LastFmStandIn;
import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The logo set on Planet Rock in setUp. After a pause the view is expected to show this image
     * again. The tests tell it apart from the track image by bitmap width, 174 against 300.
     */
    private static final String LOGO = "http://lastfm.freetls.fastly.net/i/u/174s/bohemian.png";

    private LastFmStandIn m_LastFm;
    private StreamListActivity m_Screen;
    private Zone m_Kitchen;

    @Before
    public void setUp() throws Exception
    {
        m_LastFm = new LastFmStandIn(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(m_LastFm.getPort()));

        m_Kitchen = AppProcess.zone("Kitchen");
        AllPlayController.getInstance().setCurrentZone(m_Kitchen, false);
        StreamContent.ITEM_MAP.get("Planet Rock").LogoURL = LOGO;
        m_Screen = Robolectric.buildActivity(StreamListActivity.class).setup().get();
    }

    @After
    public void tearDown() throws ReflectiveOperationException
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        m_LastFm.stop();
        AppProcess.end();
    }

    /**
     * Plays a single item straight through the player with the artist and title a stream would
     * report, bypassing the stream list.
     */
    private void play(String artist, String title)
    {
        AllPlayMediaItem item = new AllPlayMediaItem(title, "http://stream.example.org/live");
        item.setArtist(artist);
        AllPlayController.getInstance().getAllPlayPlayer().play(new AllPlayStreamInfo(item, 0, false));
    }

    /**
     * Returns the last data loaded into the WebView, or null before anything has been loaded.
     * Blanked details show as an empty string, not null.
     */
    private String trackText()
    {
        WebView trackInfo = m_Screen.findViewById(R.id.TrackInfotextView);
        return shadowOf(trackInfo).getLastLoadDataWithBaseURL() == null ? null : shadowOf(trackInfo).getLastLoadDataWithBaseURL().data;
    }

    private TextView tags()
    {
        return m_Screen.findViewById(R.id.nowplaying_tags);
    }

    /**
     * Gives 0 until a bitmap is shown, so waits on a width keep waiting until an image has loaded.
     */
    private int imageWidth()
    {
        ImageView logo = m_Screen.findViewById(R.id.stream_logo);
        return logo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void aKnownTrackShowsItsImageTextAndTagsAndPausingBlanksThem()
    {
        play("Led Zeppelin", "Kashmir");
        AppProcess.waitFor("the track info", () -> trackText() != null && trackText().contains("orchestral arrangement")
                && tags().getVisibility() == View.VISIBLE && imageWidth() == 300);
        // The expected text matches upper-case tags each wrapped in spaces with one space between
        // them, which is why three spaces sit in the middle.
        assertEquals(" CLASSIC ROCK   HARD ROCK ", tags().getText().toString());
        assertEquals("Led Zeppelin - Kashmir", ((TextView) m_Screen.findViewById(R.id.nowplaying_title)).getText().toString());

        // Pausing must blank the text, hide the tags and put the stream's logo back.
        m_Screen.findViewById(R.id.fab_playbackstate).performClick();
        AppProcess.waitFor("blank info and the stream's logo", () -> m_Kitchen.getPlayerState() == PlayerState.PAUSED
                && "".equals(trackText()) && tags().getVisibility() == View.GONE && imageWidth() == 174);
    }

    @Test
    public void anArtistTitleIsSplitAndAnUnknownTrackLeavesTheInfoBlank()
    {
        // With no artist, "Queen-Bohemian Rhapsody" is expected to be split at the hyphen into
        // artist and title for the lookup, so tags containing OPERA appear.
        play("", "Queen-Bohemian Rhapsody");
        AppProcess.waitFor("the tags", () -> tags().getVisibility() == View.VISIBLE && tags().getText().toString().contains("OPERA"));

        // A track the server does not know leaves the text blank and the tags hidden, and the
        // cached metadata has no image URL.
        play("", "Nobody-Unknown Song");
        AppProcess.waitFor("blank info", () -> "".equals(trackText()) && tags().getVisibility() == View.GONE
                && AllPlayStreamerApplication.getCachedMeta().ImageURL == null);
    }
}
