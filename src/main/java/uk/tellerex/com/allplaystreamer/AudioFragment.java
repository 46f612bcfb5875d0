/*
 * Shows the now-playing screen for the current stream and sends play, pause and speaker selection
 * to the application's AllPlay controller. onCreate finds the stream for the current stream ID,
 * and onCreateView binds the views and paints any cached metadata. onResume registers this
 * fragment for volume, content and metadata callbacks, and onPause removes those registrations.
 * Callbacks that change views are posted to the UI thread through the attached activity. onStart
 * can swap in a copy of the stream that points at a "TRACK" intent extra and start it on a
 * background thread.
 */
package uk.tellerex.com.allplaystreamer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.image.SmartImageView;
import com.qualcomm.qce.allplay.clicksdk.AllPlayMediaItem;
import com.qualcomm.qce.allplay.clicksdk.AllPlayPlayer;
import com.qualcomm.qce.allplay.clicksdk.AllPlayStreamInfo;

import java.util.ArrayList;

import pl.charmas.android.tagview.TagView;

import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

public class AudioFragment extends Fragment implements
        View.OnClickListener,
        IVolumeChanged,
        IAllPlayContentChanged,
        IPlaybackMetaDataChanged
{
    private static final String m_TAG="AudioFragment";
    private FloatingActionButton m_AllPlayControlButton;
    private FloatingActionButton m_PlayPauseButton;
    private SmartImageView m_NowPlayingLogo;
    private TextView m_NowPlayingView;
    private WebView m_TrackInfo;
    /**
     * Set in onAttach and used for runOnUiThread and for reading the launch intent; it is null
     * until the fragment is attached, which is why it is checked before use.
     */
    private Activity m_Activity;
    /**
     * Static, so every instance of this fragment shares one stream; onCreate sets it from the
     * current stream ID and onStart may replace it with a track copy.
     */
    private static StreamContent.StreamItem m_Stream;
    private TagView m_Tagview;


    /**
     * Kept as the anchor for Snackbars and as the context for the speaker selection dialog.
     */
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(m_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Look up the currently selected stream
        String StreamID=AllPlayStreamerApplication.GetCurrentStreamID();
        m_Stream=StreamContent.ITEM_MAP.get(StreamID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(m_TAG, "onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_audio, container, false);
        mRootView=rootView;

        m_AllPlayControlButton =  rootView.findViewById(R.id.fab_fakeallplay);
        m_PlayPauseButton =  rootView.findViewById(R.id.fab_playbackstate);
        m_NowPlayingLogo=rootView.findViewById(R.id.stream_logo);
        m_NowPlayingView=rootView.findViewById(R.id.nowplaying_title);
        m_TrackInfo=rootView.findViewById(R.id.TrackInfotextView);
        m_Tagview=rootView.findViewById(R.id.nowplaying_tags);
        // Paints the last cached metadata before any listener is registered, so the screen is not
        // blank while a fresh fetch is pending.
        UpdateFromCache();

        m_PlayPauseButton.setOnClickListener(this);
        m_AllPlayControlButton.setOnClickListener(this);

        // Sets the play/pause icon and the enabled state only when a speaker is chosen; otherwise
        // the button keeps its layout defaults until a content callback arrives.
        if (AllPlayStreamerApplication.getAllPlayController().isAllPlayPlayerSelected())
        {
            updateNowPlayingFragment(AllPlayStreamerApplication.getAllPlayController().getAllPlayPlayer());
        }

        return rootView;
    }

    /**
     * A null cache means nothing has been fetched yet, so the views are left as they are.
     */
    private void UpdateFromCache()
    {
        TrackLastFMInfo meta=AllPlayStreamerApplication.getCachedMeta();
        if (meta !=null)
        {
            UpdateMetaDataDisplay(meta);
        }

    }

    @Override
    public void onAttach(Activity activity)
    {
        Log.d(m_TAG,"onAttach(Activity activity)");
        super.onAttach(activity);
        m_Activity=activity;
    }

    public void onResume()
    {
        Log.d(m_TAG,"onResume()");
        super.onResume();

        Log.d(m_TAG, "Registering the listeners");
        // The ARGB value has zero alpha, so the WebView background is fully transparent and the
        // layout behind it shows through.
        m_TrackInfo.setBackgroundColor(0x00FFFFFF);
        // These three registrations pair with the removals in onPause, so callbacks only reach
        // this fragment while it is resumed.
        AllPlayStreamerApplication.addVolumeChangedListener(this);
        AllPlayStreamerApplication.addPlaybackContentChangedListener(this);
        RetrieveNewMetaTask.addMetaChangedListener(this);

        Log.d(m_TAG, "Forcing UI Fragment Meta Refresh.");
        if (AllPlayStreamerApplication.getAllPlayController().isAllPlayPlayerSelected())
        {
            updateNowPlayingFragment(AllPlayStreamerApplication.getAllPlayController().getAllPlayPlayer());
        }

        // Repaints from the cache after registering, so metadata that arrived while the fragment
        // was paused is still shown.
        UpdateFromCache();
    }

    public void onPause()
    {
        Log.d(m_TAG,"onPause()");
        Log.d(m_TAG, "UnRegistering the listeners");
        // Unregistering first stops background callbacks from touching views while the fragment is
        // not in the foreground.
        AllPlayStreamerApplication.removeVolumeChangedListener(this);
        AllPlayStreamerApplication.removePlaybackContentChangedListener(this);
        RetrieveNewMetaTask.removeMetaChangedListener(this);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.d(m_TAG,"onStop()");
        super.onStop();
    }

    @Override
    public void onStart() {
        Log.d(m_TAG,"onStart()");
        super.onStart();

        // The activity may have been launched with a "TRACK" extra holding a URL to play instead
        // of the listed stream's URL.
        if (m_Activity != null && m_Activity.getIntent() !=null)
        {
             String track = m_Activity.getIntent().getStringExtra("TRACK");
             // The extra is removed as soon as it is read, so a later onStart of the same activity
             // finds no track and does not start it again.
             m_Activity.getIntent().removeExtra("TRACK");
            if (track != null)
            {
                // A copy plays the track, so the stream in the list keeps its own URL.
                m_Stream = new StreamContent.StreamItem(track, m_Stream.DisplayName, m_Stream.LogoURL);
                playTrack();
            }
        }

    }

    /**
     * Returns at once when the stream has no URL. Otherwise it makes the controller call on a new
     * thread and logs any exception instead of rethrowing it. The thread reads the static m_Stream
     * when it runs, not when it is started.
     */
    synchronized void playTrack()
    {
        if (m_Stream.URL == null)
        {
            return;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                try
                {
                    // With no speaker selected, nothing is played and nothing is reported.
                    if (AllPlayStreamerApplication.getAllPlayController().isAllPlayPlayerSelected()) {
                        AllPlayStreamerApplication.PlayItemByStreamNameAndURL(m_Stream.DisplayName,m_Stream.URL);

                    }
                }
                catch (Exception e)
                {
                    Log.e(m_TAG, "onClick(View v)",e);
                }

            }
        };

        thread.start();

    }

    @Override
    public void onDestroy() {
        Log.d(m_TAG, "onDestroy");
        super.onDestroy();
    }


    /**
     * Makes two UI-thread posts: one picks the play/pause icon from the player's state, and one
     * enables or disables the button depending on whether a speaker is selected. The player state
     * is read from the controller, not from the argument.
     */
    private void updateNowPlayingFragment(AllPlayPlayer thePlayer)
    {
        // Skips the icon update while the fragment is being removed or is not yet attached.
        if (!isRemoving() && m_Activity!=null)
        {
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again inside the runnable because removal can begin between posting
                    // and running.
                    if (!isRemoving())
                    {
                        if (AllPlayStreamerApplication.getAllPlayController().isAllPlayPlayerSelected()) {
                            Drawable icon = null;
                            // PAUSED and STOPPED show the play icon, BUFFERING and PLAYING show
                            // the pause icon, and any other state leaves icon null, so the current
                            // drawable is kept and a debug line is logged.
                            switch (AllPlayStreamerApplication.getAllPlayController().getAllPlayPlayer().getPlayerState()) {
                                case PAUSED:
                                case STOPPED:
                                    icon = AllPlayStreamerApplication.getAppContext().getResources().getDrawable(android.R.drawable.ic_media_play);
                                    break;
                                case BUFFERING:
                                case PLAYING:
                                    icon = AllPlayStreamerApplication.getAppContext().getResources().getDrawable(android.R.drawable.ic_media_pause);
                                    break;
                                default:
                                    // leave icon as null
                            }

                            if (icon != null && m_PlayPauseButton != null) {
                                m_PlayPauseButton.setImageDrawable(icon);
                            } else {
                                Log.d(m_TAG, "Cannot update Allplay button drawable. null reference.");
                            }

                        }                    }
                }
            });
        }
        if (AllPlayStreamerApplication.getAllPlayController().isAllPlayPlayerSelected())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if (m_PlayPauseButton != null) {
                        m_PlayPauseButton.setEnabled(true);
                    } else {
                        Log.d(m_TAG, "Cannot enable Allplay button drawable. null reference.");
                    }
                }
            });

        }
        else
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if (m_PlayPauseButton != null) {
                        m_PlayPauseButton.setEnabled(false);
                    } else {
                        Log.d(m_TAG, "Cannot disable Allplay button drawable. null reference.");
                    }
                }
            });
        }
    }

    @Override
    public void VolumeChanged(int theVolume)
    {
        // For example, a volume of 30 shows "Volume....30".
        Snackbar.make(mRootView, "Volume...." + theVolume, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    @Override
    public void PlaybackContentChanged(AllPlayPlayer thePlayer)
    {
        // A content change only refreshes the play/pause button; the text and metadata views are
        // updated by the metadata callback.
        updateNowPlayingFragment(thePlayer);

    }



    private void onClick(int viewId)
    {
        switch (viewId) {
            case R.id.fab_fakeallplay:
                Snackbar.make(mRootView, "Showing AllPlay Speaker Configuration", Snackbar.LENGTH_LONG).setAction("Action", null).show();


                // The controller is started before the selection dialog is shown, on every tap of
                // this button.
                AllPlayStreamerApplication.getAllPlayController().start();
                Log.d(m_TAG, "[onClicked::allplay] start");

                AllPlayStreamerApplication.getAllPlayController().showAllPlayPlayersSelectionDialog(mRootView.getContext());
                break;

            case R.id.fab_playbackstate:

                // Toggles playback: a playing speaker is paused, anything else is sent the current
                // stream. With no speaker selected, the tap is only logged.
                if (AllPlayStreamerApplication.getAllPlayController().isAllPlayPlayerSelected()) {

                    if (AllPlayStreamerApplication.getAllPlayController().getAllPlayPlayer().isPlaying()) {
                        Log.d(m_TAG, "[onClicked::allplay] pause");
                        AllPlayStreamerApplication.getAllPlayController().getAllPlayPlayer().pause();
                        // Clears the shared metadata and replaces the title with "Paused", so
                        // stale track details are not shown while paused.
                        AllPlayStreamerApplication.ClearAllPlayMetaData();
                        m_NowPlayingView.setText("Paused");

                    } else {
                        Log.d(m_TAG, "[onClicked::allplay] play");
                        if (AllPlayStreamerApplication.getAllPlayController().getAllPlayPlayer() != null) {
                            // Builds a new media item from the current stream's name and URL on
                            // each play tap, instead of resuming the previous item.
                            AllPlayMediaItem mediaItem = new AllPlayMediaItem(m_Stream.DisplayName, m_Stream.URL);
                            AllPlayStreamInfo si = new AllPlayStreamInfo(mediaItem, 0, false);
                            AllPlayStreamerApplication.getAllPlayController().getAllPlayPlayer().play(si);

                        }

                    }

                } else {
                    Log.d(m_TAG, "isAllPlayPlayerSelected false");
                }

                break;
        }
    }

    @Override
    public void onClick(View v)
    {
       // Delegates to the ID-based switch; IDs that match neither button fall through and do
       // nothing.
       this.onClick(v.getId());
    }


    /**
     * Called by RetrieveNewMetaTask when new track metadata is ready, possibly off the UI thread.
     */
    @Override
    public void PlaybackMetaDataChanged(final TrackLastFMInfo theNewContent)
    {
        // Call UI update functions in UI thread...
        m_Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                UpdateMetaDataDisplay(theNewContent);
            }
        });

    }

    /**
     * Always tries first to set the title from the player's current item, and logs any exception
     * such as a missing player. The logo, track HTML and tags are touched only when the logo view
     * exists and the content is non-null.
     */
    private void UpdateMetaDataDisplay(TrackLastFMInfo theNewContent)
    {
        try
        {

            String fallbackAllPlayMetaText = AllPlayStreamerApplication.GetPlayingText(AllPlayStreamerApplication.getAllPlayController().getAllPlayPlayer().getCurrentItem());

            m_NowPlayingView.setText(fallbackAllPlayMetaText);
        }
        catch(Exception e)
        {
            Log.i(m_TAG,"cannot set now playingview (exception): " + e.getMessage());
        }


        if (m_NowPlayingLogo != null && theNewContent != null)
        {

           // Falls back to the stream's own logo when the metadata has no image.
           if (theNewContent.ImageURL != null)
           {
               m_NowPlayingLogo.setImageUrl(theNewContent.ImageURL);
               Log.i(m_TAG,"TrackInfo ImageURL:" + theNewContent.ImageURL);
           }
           else
           {
               m_NowPlayingLogo.setImageUrl(m_Stream.LogoURL);
           }

            if (theNewContent.TrackInfo != null)
            {
                // Loads the HTML with no base URL. A null TrackInfo loads an empty page, so text
                // from the previous track is cleared.
                m_TrackInfo.loadDataWithBaseURL(null, theNewContent.TrackInfo, "text/html", "utf-8", null);
                m_TrackInfo.setBackgroundColor(0x00FFFFFF);
                Log.i(m_TAG,"TrackInfo: " + theNewContent.TrackInfo);
            }
            else
            {
                m_TrackInfo.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                m_TrackInfo.setBackgroundColor(0x00FFFFFF);
            }


            if (theNewContent.Tags !=null)
            {
                // Non-empty tags become clickable pills and an empty list hides the view, but null
                // tags leave the view showing whatever it last held.
                if (!theNewContent.Tags.isEmpty()) {
                    // iterate through the tags and create a mutable tag "pill" list.
                    ArrayList<TagView.Tag> tags = new ArrayList<TagView.Tag>();
                    for (TagInfo ti : theNewContent.Tags) {
                        tags.add(new TagView.Tag(ti.TagName, ti.TagLink, Color.parseColor("#3F51B5"), Color.WHITE));
                    }
                    // The tags are joined with a single space as the separator.
                    m_Tagview.setTags(tags, " ");
                    m_Tagview.setVisibility(View.VISIBLE);
                    m_Tagview.setUppercaseTags(true);
                    m_Tagview.setTextColor(Color.WHITE);
                }
                else
                {
                    m_Tagview.setVisibility(View.GONE);
                }
            }



        }

    }



}
