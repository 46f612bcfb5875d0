package uk.tellerex.com.allplaystreamer;

import com.qualcomm.qce.allplay.clicksdk.AllPlayPlayer;

/**
 * Interface for anything that wants to listen to AllPlay content and display it or otherwise process it.
 */
public interface IAllPlayContentChanged
{
    public void PlaybackContentChanged(AllPlayPlayer thePlayer);
}
