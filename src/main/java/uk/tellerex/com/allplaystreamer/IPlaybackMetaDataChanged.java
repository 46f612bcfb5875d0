package uk.tellerex.com.allplaystreamer;

/**
 * A listener interface that implementing classes can use to respond to notifications of new
 * MetaInfo.
 * <p/>
 * Implement the following function declaration:
 * public void PlaybackMetaDataChanged(TrackLastFMInfo newMeta);
 * <p/>
 * And then register a listener as follows:
 * <p/>
 * RetrieveNewMetaTask.addMetaChangedListener(this);
 * <p/>
 * You should unregister from the onPause method
 */
public interface IPlaybackMetaDataChanged
{
    void PlaybackMetaDataChanged(TrackLastFMInfo newMeta);
}
