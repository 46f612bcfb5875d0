/*
 * Holds the app's list of radio streams as static shared state and persists it to one file with
 * Java object serialization. Every add and remove updates both the ordered ITEMS list and the
 * name-keyed ITEM_MAP, then rewrites the whole file through SaveData. SetPath must be called
 * before LoadData or SaveData. LoadData merges file entries through AddStream, so the name check
 * and the item limit also apply on load. Each StreamItem also tracks the latest now-playing text
 * and a short recent-track history.
 */
package uk.tellerex.com.allplaystreamer.Stream;

import android.util.Log;
import android.widget.Toast;

import com.google.common.collect.EvictingQueue;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication;

public class StreamContent implements Serializable {

	public static final int MAX_FREE_VERSION = 5;
	public static final int UNLIMITED = -1;

	/**
	 * Caps how many streams AddStream accepts; setting it to UNLIMITED (-1) switches the check
	 * off.
	 */
	public static int MaxListItems = MAX_FREE_VERSION;

	public static List<StreamItem> ITEMS = new ArrayList<StreamItem>();

	/**
	 * Keyed by DisplayName and kept in step with ITEMS, so display names act as unique ids.
	 */
	public static Map<String, StreamItem> ITEM_MAP = new HashMap<String, StreamItem>();

	/**
	 * Target of both SaveData and TryLoadData; must be set through SetPath before either runs.
	 */
	static String m_STREAMS_FILE;

	String STREAMS_FILE;

	public static void SetPath(String Path)
	{
		m_STREAMS_FILE = Path;
	}



	/**
	 * An unknown name changes nothing and does not rewrite the file.
	 */
	public static void RemoveStream(String StationName)
	{
		if (ITEM_MAP.containsKey(StationName))
		{
			StreamItem Item = ITEM_MAP.remove(StationName);
			ITEMS.remove(Item);
			SaveData();
		}
	}

	/**
	 * An out-of-range index makes ITEMS.get throw before either collection is changed.
	 */
	public static void RemoveStream(int StationIndex)
	{
			StreamItem Item = ITEMS.get(StationIndex);
			ITEM_MAP.remove(Item.DisplayName);
			ITEMS.remove(StationIndex);
			SaveData();
	}

	/**
	 * Rejects a duplicate name or a full list with a toast and saves nothing; for example, with
	 * MaxListItems 5 and five items stored, a sixth call only shows the toast.
	 */
	public static void AddStream(String DisplayName, String StationURL, String LogoURL)
	{
		if (ITEM_MAP.containsKey(DisplayName))
		{
			Toast.makeText(AllPlayStreamerApplication.getAppContext(),"Station Entry: "+DisplayName +" Already Exists - Name Must Be Unique",Toast.LENGTH_SHORT).show();
		}

		else if (MaxListItems != UNLIMITED && ITEMS.size() >= MaxListItems)
		{
			Toast.makeText(AllPlayStreamerApplication.getAppContext(), "Sorry, This free version only supports upto "+MaxListItems+" streams.", Toast.LENGTH_LONG).show();
		}
		else
		{
			Log.i("StreamContent","Adding New Stream");
			StreamItem NewStream = new StreamItem(StationURL,DisplayName,LogoURL);
			ITEMS.add(NewStream);
			ITEM_MAP.put(NewStream.DisplayName, NewStream);
			SaveData();
		}
	}

	/**
	 * An invalid index is logged and answered with the first item instead.
	 */
	public static StreamItem GetItemByIndex(int index)
	{
		try
		{
			return ITEMS.get(index);
		}
		catch (Exception ex)
		{
			Log.i("GetItemByIndex","Item Index Not Valid (Outside Bounds?), returning first item: "+index);
			return ITEMS.get(0);
		}
	}

	/**
	 * Overwrites the file with the whole ITEMS list; I/O errors are printed and otherwise ignored,
	 * so callers get no failure signal.
	 */
	public static void SaveData()
	{
		FileOutputStream fs;
		try {
			fs = new FileOutputStream(m_STREAMS_FILE);
			ObjectOutputStream os =
					new ObjectOutputStream(fs);

			Log.i("StreamContent","Saving Streams XML TO: "+m_STREAMS_FILE);

			os.writeObject( StreamContent.ITEMS);
			os.close();
			fs.close();
		} catch (FileNotFoundException FNF)
		{
			FNF.printStackTrace();
		}
		catch (IOException io)
		{
			io.printStackTrace();
		}

	}

	/**
	 * Reads the saved list and re-adds only names not already in ITEM_MAP, so streams already in
	 * memory are kept as they are.
	 */
	private static void TryLoadData()
	{
		FileInputStream fis;
		try {
			fis = new FileInputStream(m_STREAMS_FILE);
			ObjectInputStream is =
					new ObjectInputStream(fis);
			ArrayList<StreamItem> Streams = (ArrayList) is.readObject();

			Log.i("StreamContent","Reading Streams XML IN From: "+m_STREAMS_FILE);

			is.close();
			fis.close();

			// Going through AddStream builds fresh StreamItems with new history queues, since the
			// transient queue is null after deserialization, and it rewrites the file after each
			// accepted item.
			for (StreamItem s : Streams)
			{
				if (!ITEM_MAP.containsKey(s.DisplayName)) {
					StreamContent.AddStream(s.DisplayName, s.URL, s.LogoURL);
				}
			}
		}
		catch( ClassNotFoundException clsNF )
		{
			clsNF.printStackTrace();
		}
		catch (FileNotFoundException FNF)
		{
			FNF.printStackTrace();
		}
		catch (IOException io)
		{
			io.printStackTrace();
		}

	}

	/**
	 * Returns an empty string when no streams exist.
	 */
	public static String GetFirst()
	{
		if (ITEMS.size() != 0)
		{
			return ITEMS.get(0).DisplayName;
		}
		return "";
	}

	/**
	 * Seeds five entries only when the list is empty, which exactly fills the default limit of
	 * five.
	 */
	public static void CreateDefaultStreams()
	{
		if (ITEMS.size() == 0) {
			Log.i("StreamContent","Adding Some Default Streams");
			StreamContent.AddStream("Planet Rock", "http://tx.sharp-stream.com/icecast.php?i=planetrock.mp3", "https://upload.wikimedia.org/wikipedia/commons/f/f5/Planet_Rock_Logo.jpg");
			StreamContent.AddStream("Primordial Radio", "http://stream.primordialradio.com:8000/stream/2/", "http://inbetweenthescreams.co.uk/wp-content/uploads/2017/07/PR_Cube_Text_1-300x188.png");
			StreamContent.AddStream("Absolute Rock Radio", "http://network.absoluteradio.co.uk/core/audio/aacplus/live.pls?service=achq", "https://upload.wikimedia.org/wikipedia/en/e/ea/Absolute_Classic_Rock_Logo.png");

			StreamContent.AddStream("BBC Radio 5 Live", "http://bbcmedia.ic.llnwd.net/stream/bbcmedia_radio5live_mf_p", "http://www.bbc.co.uk/staticarchive/7bdd18285945ec552cd6bb62abdf49bddbc0b2da.jpg");
			StreamContent.AddStream("BBC Radio 5 Live Sports Extra", "http://bbcmedia.ic.llnwd.net/stream/bbcmedia_radio5extra_mf_p", "http://www.prolificnorth.co.uk/wp-content/uploads/2015/05/p01tqv6h.jpg");

		}
	}

	/**
	 * Returns the item count after the merge, including items that were already in memory.
	 */
	public static int LoadData()
	{
		TryLoadData();
		return ITEMS.size();
	}


	private static String makeDetails(int Index) {
		StringBuilder builder = new StringBuilder();
		builder.append("Details about Item: ").append(Index);
		for (int i = 0; i < Index; i++) {
			builder.append("\nMore details information here.");
		}
		return builder.toString();
	}

	public static class StreamItem implements Serializable {

		/**
		 * Each item keeps its own history. It is transient, so it is not serialized.
		 */
		private transient EvictingQueue<String> m_RecentPlayingTracks;

		public String URL;
		public String DisplayName;
		public String LogoURL;
		private String m_LatestNowPlayingTrack;

		/**
		 * The history queue holds at most this many tracks; adding past it evicts the oldest.
		 */
		private final static int MAX_HISTORY = 10;

		public StreamItem(String URL, String DisplayName, String LogoURL) {
			this.URL = URL;
			this.DisplayName = DisplayName;
			this.LogoURL = LogoURL;
			// Until a track is reported, the now-playing text is the station's display name.
			this.m_LatestNowPlayingTrack = DisplayName;
			m_RecentPlayingTracks = EvictingQueue.<String>create(MAX_HISTORY);
		}

		@Override
		public String toString() {
			return DisplayName;
		}

		public String getM_LatestNowPlayingTrack() {
			return m_LatestNowPlayingTrack;
		}

		/**
		 * Records the track in history only if it is not already there, so a repeated title keeps
		 * its old place; the null check covers items whose transient queue was not rebuilt.
		 */
		public void setM_LatestNowPlayingTrack(String m_LatestNowPlayingTrack) {
			this.m_LatestNowPlayingTrack = m_LatestNowPlayingTrack;

			if (m_RecentPlayingTracks != null) {
				if (!getM_RecentPlayingTracks().contains(m_LatestNowPlayingTrack)) {
					getM_RecentPlayingTracks().add(m_LatestNowPlayingTrack);
				}
			}
		}

		public EvictingQueue<String> getM_RecentPlayingTracks() {
			return m_RecentPlayingTracks;
		}
	}
}
