/*
 * Holds process-wide static state for streaming radio to an AllPlay speaker. On application start
 * it loads the saved stream list, initialises the AllPlay controller and registers an availability
 * listener and a player listener. Player events from the SDK fan out to the registered
 * content-changed and volume listeners, then refresh a single "now playing" notification whose
 * button broadcasts pause or resume to PlaybackStateChangeReceiver. The play methods start a
 * stream, record its display name as the notification title and refresh the notification at once.
 * Every static field is set in onCreate, so the other static methods depend on onCreate having run
 * first.
 */
package uk.tellerex.com.allplaystreamer;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.qualcomm.qce.allplay.clicksdk.AllPlayController;
import com.qualcomm.qce.allplay.clicksdk.AllPlayError;
import com.qualcomm.qce.allplay.clicksdk.AllPlayListener;
import com.qualcomm.qce.allplay.clicksdk.AllPlayMediaItem;
import com.qualcomm.qce.allplay.clicksdk.AllPlayPlayer;
import com.qualcomm.qce.allplay.clicksdk.AllPlayPlayerListener;
import com.qualcomm.qce.allplay.clicksdk.AllPlayStreamInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

public class AllPlayStreamerApplication extends Application
{

	/**
	 * Intent action names; in this class NOTIFICATION_CLICK is set on the notification's delete
	 * intent, and RESUME_PLAYBACK and PAUSE_PLAYBACK on its single action button.
	 */
	public final static String NOTIFICATION_CLICK = "uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication.NOTIFICATION_CLICK";
	public final static String RESUME_PLAYBACK = "uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication.RESUME_PLAYBACK";
	public final static String PAUSE_PLAYBACK = "uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication.PAUSE_PLAYBACK";
	public final static String SET_STREAM = "uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication.SET_STREAM";
	public final static String SET_VOLUME = "uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication.SET_VOLUME";
	public final static String SET_SPEAKERS = "uk.tellerex.com.allplaystreamer.AllPlayStreamerApplication.SET_SPEAKERS";

	private static NotificationManager mNotifyMgr;

	/**
	 * Singleton obtained in onCreate; it is null before then, so any static call that reaches it
	 * earlier throws.
	 */
	private static AllPlayController mAllPlayController;
	private static Context m_ApplicationContext;
	private static final String m_TAG = "AllPlayStreamerApp";

	private static AllPlayPlayerListener m_AllPlayPlayerListener;
	private static AllPlayListener m_Listener;
	/**
	 * Holds the display name of the stream last started through the play methods, shown as the
	 * notification title; it is not a numeric index.
	 */
	private static String m_CurrentStreamID;
	/**
	 * Plain ArrayLists walked with for-each inside the SDK callbacks, so a listener must not add
	 * or remove itself from within its own callback, or the iteration fails with
	 * ConcurrentModificationException.
	 */
	private static List<IVolumeChanged> m_VolumeChangedListeners = new ArrayList<IVolumeChanged>();
	private static List<IAllPlayContentChanged> m_PlaybackContentChangedListeners = new ArrayList<IAllPlayContentChanged>();
	/**
	 * A fixed id, so each notify call replaces the one notification rather than adding another.
	 */
	private static int m_NowPlaying_notificationId = 1;
	private static String m_NowPlayingTrackText = "";
	private static boolean m_ProVersion = false;
	
	/**
	 * Null until setCachedMeta is first called.
	 */
	private static TrackLastFMInfo m_CachedMeta = null;

	/**
	 * Duplicates are not rejected; a listener added twice is called twice per event.
	 */
	public static void addVolumeChangedListener(IVolumeChanged listener)
	{
		m_VolumeChangedListeners.add(listener);
	}

	public static void removeVolumeChangedListener(IVolumeChanged listener)
	{
		// List.remove drops only the first match, so a listener added twice needs two removals.
		if (m_VolumeChangedListeners.contains(listener))
		{
			m_VolumeChangedListeners.remove(listener);
		}
	}

	public static void addPlaybackContentChangedListener(IAllPlayContentChanged listener)
	{
		m_PlaybackContentChangedListeners.add(listener);
	}

	public static void removePlaybackContentChangedListener(IAllPlayContentChanged listener)
	{
		if (m_PlaybackContentChangedListeners.contains(listener))
		{
			m_PlaybackContentChangedListeners.remove(listener);
		}
	}

	/**
	 * Sets m_NowPlayingTrackText from the player state and, except while buffering, starts a
	 * metadata lookup; any state not listed leaves both the text and the lookup untouched.
	 */
	private static void UpdatePlayingItemText()
	{

		switch (mAllPlayController.getAllPlayPlayer().getPlayerState())
		{
			case BUFFERING:
				// No metadata request is made while buffering.
				m_NowPlayingTrackText = m_ApplicationContext.getString(R.string.buffering);
			break;

			case PLAYING:
				AllPlayMediaItem item = getAllPlayController().getAllPlayPlayer().getCurrentItem();
				m_NowPlayingTrackText = GetPlayingText(item);
				
				// With no current item, as during a stream switch, blank metadata is requested.
				String artist = item != null ? item.getArtist() : "";
				String title = item != null ? item.getTitle() : "";
				
				// Some stations put "artist-title" into the title field only
				if (artist.isEmpty() && title.contains("-"))
				{
					Log.i(m_TAG, "TrackInfo, Bodging Meta due to idiot radio stations that combine meta.");
					// For example "Artist-Song" splits into "Artist" and "Song", while "Artist -
					// Song" keeps the spaces as "Artist " and " Song"; "A-B-C" gives three parts
					// and "Artist-" gives one, so both are left unchanged.
					String[] parts = title.split("-");
					if (parts.length==2)
					{
						artist = parts[0]; //Artist
						title = parts[1]; //Title
					}
					
				}
				
				//Query Lastfm for additional info
				new RetrieveNewMetaTask(artist, title);
				
			break;

			case PAUSED:
			case STOPPED:
				// Paused and stopped both show the same "paused" text and request blank metadata.
				m_NowPlayingTrackText = m_ApplicationContext.getString(R.string.paused);
				//Request blank meta data
				new RetrieveNewMetaTask("", "");	
				
			break;

		}

	}
	
	public static TrackLastFMInfo getCachedMeta() {
		return m_CachedMeta;
	}

	public static void setCachedMeta(TrackLastFMInfo m_CachedMeta) {
		AllPlayStreamerApplication.m_CachedMeta = m_CachedMeta;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Kept in a static field so the static helpers can reach resources and system services
		// without an instance.
		m_ApplicationContext = getApplicationContext();

		// The stream list is loaded once per process, before any screen or receiver needs it. The
		// defaults are added only when nothing was saved.
		StreamContent.SetPath(new File(getFilesDir(), "streams.dat").getPath());
		StreamContent.LoadData();
		StreamContent.CreateDefaultStreams();

		mNotifyMgr = (NotificationManager) m_ApplicationContext.getSystemService(NOTIFICATION_SERVICE);

		mAllPlayController = AllPlayController.getInstance(); // Allplay
		// The controller is initialised before its listeners are set and before start() is called.
		mAllPlayController.init("Allplay Streamer", false, m_ApplicationContext);

		m_Listener = new AllPlayListener()
		{
			@Override
			public void onAllPlayAvailabilityChanged(boolean isAvailable)
			{
				Log.d(m_TAG, "onAllPlayAvailabilityChanged(" + isAvailable + ")");
			}

			@Override
			public void onLocalPlayerSelected(AllPlayStreamInfo streamInfo)
			{
				Log.d(m_TAG, "onLocalPlayerSelected(" + streamInfo.getCurrentItem() + ")");
			}

			@Override
			public void onAllPlayPlayerLost(AllPlayStreamInfo streamInfo)
			{
				Log.d(m_TAG, "onAllPlayPlayerLost()");
			}

			@Override
			public AllPlayStreamInfo onAllPlayPlayerChanged(AllPlayPlayer player, AllPlayStreamInfo streamInfo)
			{
				Log.d(m_TAG, "onAllPlayPlayerChanged(" + player.getDisplayName() + ", AllPlayStreamInfo streamInfo)");
				return streamInfo;
			}

			@Override
			public void onError(AllPlayError error)
			{
				Log.e(m_TAG, "onError(" + error.toString() + ")");
			}

			@Override
			public boolean shouldConnectToLastSelectedPlayer(AllPlayPlayer player, AllPlayStreamInfo streamInfo)
			{
				Log.d(m_TAG, "shouldConnectToLastSelectedPlayer");
				// Always agrees to reconnect to the previously selected player.
				return true;
			}

			@Override
			public AllPlayStreamInfo onAllPlayPlayerSelected(AllPlayPlayer player)
			{
				return null;
			}
		};

		m_AllPlayPlayerListener = new AllPlayPlayerListener()
		{
			// The five playback events (state, interruption, item, error, playlist) share this
			// handling: notify content listeners first, then rebuild the notification.
			@Override
			public void onPlayerStateChanged(AllPlayPlayer player)
			{
				Log.d(m_TAG, "onPlayerStateChanged(" + player.getDisplayName() + ")");
				for (IAllPlayContentChanged p : m_PlaybackContentChangedListeners)
				{
					p.PlaybackContentChanged(player);
				}
				UpdateNowPlayingContent();
			}

			@Override
			public void onVolumeChanged(AllPlayPlayer player)
			{
				Log.d(m_TAG, "onVolumeChanged(" + player.getDisplayName() + ")");
				for (IVolumeChanged p : m_VolumeChangedListeners)
				{
					// Only the volume value is forwarded; the notification is not rebuilt for
					// volume changes.
					p.VolumeChanged(player.getVolume());
				}
			}

			@Override
			public void onPlayBackInterrupted(AllPlayPlayer player)
			{
				Log.d(m_TAG, "onPlayBackInterrupted(" + player.getDisplayName() + ")");
				for (IAllPlayContentChanged p : m_PlaybackContentChangedListeners)
				{
					p.PlaybackContentChanged(player);
				}
				UpdateNowPlayingContent();
			}

			@Override
			public void onNowPlayingItemChanged(AllPlayPlayer player)
			{
				Log.d(m_TAG, "onNowPlayingItemChanged(" + player.getDisplayName() + ")");
				for (IAllPlayContentChanged p : m_PlaybackContentChangedListeners)
				{
					p.PlaybackContentChanged(player);
				}
				UpdateNowPlayingContent();
			}

			@Override
			public void onPlaybackError(AllPlayPlayer player, int errorCode, AllPlayError error, String errorMessage)
			{
				Log.d(m_TAG, "onPlaybackError(" + player.getDisplayName() + ") " + error.toString() + " " + errorMessage);
				for (IAllPlayContentChanged p : m_PlaybackContentChangedListeners)
				{
					p.PlaybackContentChanged(player);
				}
				UpdateNowPlayingContent();
			}

			@Override
			public void onVolumeEnabled(AllPlayPlayer player)
			{
				Log.d(m_TAG, "onVolumeEnabled(" + player.getDisplayName() + ")");
			}

			@Override
			public void onRequestError(AllPlayPlayer player, AllPlayError error)
			{
				
			}

			@Override
			public void onPlaylistChanged(AllPlayPlayer player) 
			{
				Log.d(m_TAG, "onPlaylistChanged(" + player.getDisplayName());

				for (IAllPlayContentChanged p : m_PlaybackContentChangedListeners)
				{
					p.PlaybackContentChanged(player);
				}
				UpdateNowPlayingContent();	
			}

		};

		// Both listeners are attached before start(); the player listener goes on the controller's
		// player object.
		mAllPlayController.setAllPlayListener(m_Listener);
		mAllPlayController.getAllPlayPlayer().setAllPlayPlayerListener(m_AllPlayPlayerListener);

		mAllPlayController.start();
	}

	

	/**
	 * Does nothing unless an AllPlay player is selected. The track text is refreshed first because
	 * buildNotification reads it. Buffering and playing show a pause button with the animated
	 * icon; stopped and paused show a play button with a still frame.
	 */
	private static void UpdateNowPlayingContent()
	{
		if (mAllPlayController.isAllPlayPlayerSelected())
		{
			UpdatePlayingItemText();

			switch (mAllPlayController.getAllPlayPlayer().getPlayerState())
			{
				case BUFFERING:
				case PLAYING:
				{
					String title = m_ApplicationContext.getString(R.string.Pause);
					NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_pause, title, PAUSE_PLAYBACK);

					// Nothing else to do. Show the pause icon.
					buildNotification(action, R.drawable.allplay_actionbar_button_anim); // Animated playing
																						// icon

				}
				break;

				case STOPPED:
				case PAUSED:
				{
					String title = m_ApplicationContext.getString(R.string.Play);
					NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_play, title, RESUME_PLAYBACK);
					buildNotification(action, R.drawable.icon_allplay_actionbar_frame_11);

				}
				break;
			}
		}

	}

	public static Context getAppContext()
	{
		return m_ApplicationContext;
	}

	public static AllPlayController getAllPlayController()
	{
		return mAllPlayController;
	}

	private static NotificationCompat.Action generateAction(int icon, String title, String intentAction)
	{
		Intent intent = new Intent(m_ApplicationContext, PlaybackStateChangeReceiver.class);
		// The notification id travels as an extra so the receiver can refer to this notification.
		intent.putExtra("notificationId", m_NowPlaying_notificationId);
		intent.setAction(intentAction);

		// Request code and flags are both 0; PendingIntents are matched by action and component,
		// not extras, so the pause and resume intents stay distinct because their actions differ,
		// and an existing one is reused as is without its extras being replaced.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(m_ApplicationContext, 0, intent, 0);
		return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
	}

	private static void buildNotification(NotificationCompat.Action action, int icon)
	{

		// Broadcast sent when the notification is swiped away.
		Intent SwipeDeleteIntent = new Intent(m_ApplicationContext, PlaybackStateChangeReceiver.class);
		SwipeDeleteIntent.setAction(NOTIFICATION_CLICK);
		SwipeDeleteIntent.putExtra("notificationId", m_NowPlaying_notificationId);
		// Shares request code 0 with the action buttons but uses a different action, so it does
		// not collide with them.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(m_ApplicationContext, 0, SwipeDeleteIntent, 0);

		// The fallback is stored, so GetCurrentStreamID returns "Unknown" from now on until
		// SetCurrentStreamID is called.
		if (m_CurrentStreamID==null)
			m_CurrentStreamID = "Unknown";
		

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(m_ApplicationContext).setSmallIcon(icon).setContentTitle(m_CurrentStreamID).setContentText(m_NowPlayingTrackText)
				.setDeleteIntent(deleteIntent).setPriority(NotificationCompat.PRIORITY_DEFAULT).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		// Exactly one action button is shown, chosen by the caller from the player state.
		mBuilder.addAction(action);

		// Builds the notification and issues it.
		mNotifyMgr.notify(m_NowPlaying_notificationId, mBuilder.build());

	}

	/**
	 * Builds the track line, e.g. artist "A" and title "T" give "A - T", an empty artist with
	 * title "T" gives "T", and both empty or a null item give the NoStreamData string.
	 */
	protected static String GetPlayingText(AllPlayMediaItem mediaItem)
	{

		String s = m_ApplicationContext.getString(R.string.NoStreamData);
		if (mediaItem != null)
		{
			String artist = mediaItem.getArtist();
			String title = mediaItem.getTitle();

			// If we have both track title and artist then display
			if (!artist.isEmpty() && !title.isEmpty())
			{
				s = artist + " - " + title;
			} else if (!title.isEmpty()) // Else we just display what ever we have.
			{
				s = title;
			} else if (!artist.isEmpty())
			{
				s = artist;
			}
		} else
		{
			Log.e(m_TAG, "GetPlayingText AllPlayMediaItem is null");
		}

		return s;
	}

	public static String GetCurrentStreamID()
	{
		return m_CurrentStreamID;
	}

	public static void SetCurrentStreamID(String s)
	{
		m_CurrentStreamID = s;
	}

	/**
	 * streamID is a position in StreamContent's list, not an id. Playback starts at position 0,
	 * and the notification is refreshed immediately instead of waiting for the player's callbacks.
	 */
	public static void PlayItemByStreamID(int streamID)
	{
		StreamContent.StreamItem s = StreamContent.GetItemByIndex(streamID);
		AllPlayMediaItem allMediaItem = new AllPlayMediaItem(s.DisplayName, s.URL);
		getAllPlayController().getAllPlayPlayer().play(new AllPlayStreamInfo(allMediaItem, 0, false));

		SetCurrentStreamID(s.DisplayName);
		UpdateNowPlayingContent();

	}

	/**
	 * Same as PlayItemByStreamID but without a lookup in the stream list.
	 */
	public static void PlayItemByStreamNameAndURL(String name, String url)
	{
		AllPlayMediaItem allMediaItem = new AllPlayMediaItem(name, url);
		getAllPlayController().getAllPlayPlayer().play(new AllPlayStreamInfo(allMediaItem, 0, false));

		SetCurrentStreamID(name);
		UpdateNowPlayingContent();

	}

	/**
	 * The pro flag selects the full application name resource.
	 */
	public static String GetApplicationTitle()
	{

		if (m_ProVersion)
		{
			return m_ApplicationContext.getResources().getString(R.string.app_name_full);

		} else
		{
			return m_ApplicationContext.getResources().getString(R.string.app_name);
		}
	}

	public static void SetProVersion(boolean b)
	{
		m_ProVersion = b;

	}
	
	public static boolean GetProVersion()
	{
		return m_ProVersion;

	}	

	public static void ClearAllPlayMetaData()
	{
		
			// Blanks album, artist and title on the player's current item in place; no listener is
			// told and the notification is not rebuilt, and with no current item nothing happens.
			AllPlayMediaItem mediaItem = getAllPlayController().getAllPlayPlayer().getCurrentItem();
			if (mediaItem!=null)
			{
				mediaItem.setAlbum("");
				mediaItem.setArtist("");
				mediaItem.setTitle("");
			}

	}
}
