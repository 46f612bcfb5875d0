package uk.tellerex.com.allplaystreamer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Looks a track up on Last.fm (track.getInfo) off the UI thread as soon as it is created, then
 * caches the result and hands it to every IPlaybackMetaDataChanged listener. The API's address and
 * key are the lastfm_api_url and lastfm_api_key strings.
 */
public class RetrieveNewMetaTask implements Runnable
{
    private static final String m_TAG = "RetrieveNewMetaTask";
    private static final int m_TimeoutMs = 10000;

    private static List<IPlaybackMetaDataChanged> m_MetaChangedListeners = new CopyOnWriteArrayList<IPlaybackMetaDataChanged>();
    /**
     * Only the newest lookup hands its result on, so a slow one can't overwrite a later one.
     */
    private static AtomicInteger m_LatestLookup = new AtomicInteger();

    private final String m_Artist;
    private final String m_Title;
    private final int m_Lookup;

    public RetrieveNewMetaTask(String artist, String title)
    {
        m_Artist = artist;
        m_Title = title;
        m_Lookup = m_LatestLookup.incrementAndGet();
        new Thread(this).start();
    }

    public static void addMetaChangedListener(IPlaybackMetaDataChanged listener)
    {
        m_MetaChangedListeners.add(listener);
    }

    public static void removeMetaChangedListener(IPlaybackMetaDataChanged listener)
    {
        m_MetaChangedListeners.remove(listener);
    }

    @Override
    public void run()
    {
        TrackLastFMInfo meta = new TrackLastFMInfo();
        // An empty artist and title asks for blank info, with no request.
        if (!m_Artist.isEmpty() || !m_Title.isEmpty())
        {
            try
            {
                meta = LookUpTrack();
            }
            catch (IOException | JSONException e)
            {
                Log.i(m_TAG, "No track info for " + m_Artist + " - " + m_Title + ": " + e);
            }
        }

        if (m_Lookup == m_LatestLookup.get())
        {
            AllPlayStreamerApplication.setCachedMeta(meta);
            for (IPlaybackMetaDataChanged listener : m_MetaChangedListeners)
            {
                listener.PlaybackMetaDataChanged(meta);
            }
        }
    }

    /**
     * Takes the largest album image, the wiki summary and the top tags. An unknown track (Last.fm's
     * error answer) gives blank info.
     */
    private TrackLastFMInfo LookUpTrack() throws IOException, JSONException
    {
        Context context = AllPlayStreamerApplication.getAppContext();
        Uri uri = Uri.parse(context.getString(R.string.lastfm_api_url)).buildUpon()
                .appendQueryParameter("method", "track.getInfo")
                .appendQueryParameter("api_key", context.getString(R.string.lastfm_api_key))
                .appendQueryParameter("artist", m_Artist)
                .appendQueryParameter("track", m_Title)
                .appendQueryParameter("format", "json")
                .build();

        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(m_TimeoutMs);
        connection.setReadTimeout(m_TimeoutMs);
        String answer;
        try
        {
            // Last.fm's error answers come with an error status and a JSON body.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null)
            {
                throw new IOException("No answer, status " + connection.getResponseCode());
            }
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
        }
        finally
        {
            connection.disconnect();
        }

        TrackLastFMInfo meta = new TrackLastFMInfo();
        JSONObject track = new JSONObject(answer).optJSONObject("track");
        if (track == null)
        {
            Log.i(m_TAG, "Last.fm answered: " + answer);
            return meta;
        }

        JSONObject album = track.optJSONObject("album");
        JSONArray images = album != null ? album.optJSONArray("image") : null;
        for (int i = 0; images != null && i < images.length(); i++)
        {
            // Last.fm lists the sizes from small to large.
            String image = images.getJSONObject(i).optString("#text");
            if (!image.isEmpty())
            {
                meta.ImageURL = image;
            }
        }

        JSONObject wiki = track.optJSONObject("wiki");
        if (wiki != null)
        {
            meta.TrackInfo = wiki.optString("summary", null);
        }

        JSONObject topTags = track.optJSONObject("toptags");
        JSONArray tags = topTags != null ? topTags.optJSONArray("tag") : null;
        for (int i = 0; tags != null && i < tags.length(); i++)
        {
            TagInfo tag = new TagInfo();
            tag.TagName = tags.getJSONObject(i).getString("name");
            tag.TagLink = tags.getJSONObject(i).optString("url", null);
            meta.Tags.add(tag);
        }
        return meta;
    }
}
