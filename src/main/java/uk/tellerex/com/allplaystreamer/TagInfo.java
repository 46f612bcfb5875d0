package uk.tellerex.com.allplaystreamer;

/**
 * One Last.fm tag of a track: its name and the URL of its page.
 */
public class TagInfo
{
    public String TagName;
    public String TagLink;
}
