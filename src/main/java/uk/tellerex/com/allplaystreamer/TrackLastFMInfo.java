package uk.tellerex.com.allplaystreamer;

import java.util.ArrayList;
import java.util.List;

/**
 * What Last.fm knows of the playing track. A blank one (no image, no text, no tags) is handed on
 * when nothing is playing or the track is unknown.
 */
public class TrackLastFMInfo
{
    public String ImageURL;
    /**
     * The wiki summary, as HTML.
     */
    public String TrackInfo;
    public List<TagInfo> Tags = new ArrayList<TagInfo>();
}
