package uk.tellerex.com.allplaystreamer;

import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.qce.allplay.clicksdk.AllPlayController;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lastfm.LastFmStandIn;

/**
 * The app's start under Robolectric, its Android host here (not part of the test suite):
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * The manifest's application starts the controller and the speaker stand-in; the Last.fm
 * stand-in is up and set as the HTTP proxy. It prints what the launcher screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        LastFmStandIn lastFm = new LastFmStandIn(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lastFm.getPort()));
        try
        {
            StreamListActivity screen = Robolectric.buildActivity(StreamListActivity.class).setup().get();
            AppProcess.waitFor("the speakers", () -> !AllPlayController.getInstance().getAvailableZones().isEmpty());

            System.out.println("== " + screen.getTitle());
            ListView streams = screen.findViewById(R.id.stream_list);
            for (int i = 0; i < streams.getAdapter().getCount(); i++)
            {
                System.out.println("stream: " + streams.getAdapter().getItem(i));
            }
            System.out.println("now playing: " + AllPlayStreamerApplication.GetCurrentStreamID() + " "
                    + ((TextView) screen.findViewById(R.id.nowplaying_title)).getText());
            for (Zone zone : AllPlayController.getInstance().getAvailableZones())
            {
                System.out.println("speaker: " + zone.getDisplayName() + ", volume " + zone.getVolume() + " of " + zone.getMaxVolume());
            }
        }
        finally
        {
            lastFm.stop();
        }
    }
}
