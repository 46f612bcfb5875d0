/*
 * Handles broadcast intents sent from the app's notification to pause, resume, set the volume or
 * switch the stream on the selected AllPlay player. The action string chooses the branch, and its
 * extras supply the volume, the stream ID or the ID of the notification to cancel. When pause or
 * resume finds no player, the notification whose ID came with the intent is cancelled. Click and
 * speaker actions are only logged.
 */
package uk.tellerex.com.allplaystreamer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qualcomm.qce.allplay.clicksdk.AllPlayController;
import com.qualcomm.qce.allplay.clicksdk.AllPlayPlayer;

/*
*
* Respond to Notification Intents for control
*/
public class PlaybackStateChangeReceiver extends BroadcastReceiver
{
    private static final String m_TAG="PlaybackStateChangeRvr";
    /**
     * Both fields are refreshed on each onReceive and read by RemoveObsoleteNotification during
     * the same call.
     */
    private NotificationManager m_Manager;
    private int m_notificationId;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        m_Manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Defaults to 0 when the intent carries no "notificationId" extra.
        m_notificationId=intent.getIntExtra("notificationId",0);
        final String receiverAction = intent.getAction();
        // An intent with no action is ignored entirely.
        if (receiverAction != null)
        {
            final AllPlayController allPlayController = AllPlayStreamerApplication.getAllPlayController();
            // The player is fetched once here, and the null checks below decide whether each
            // action can run.
            AllPlayPlayer allPlayPlayer=allPlayController.getAllPlayPlayer();
            switch(receiverAction) {
                case AllPlayStreamerApplication.NOTIFICATION_CLICK:
                    Log.i(m_TAG, "NOTIFICATION_CLICK");
                    break;

                case AllPlayStreamerApplication.PAUSE_PLAYBACK:
                    Log.i(m_TAG, "Pausing Player");
                    if (allPlayPlayer != null)
                    {
                        Log.i(m_TAG, "PAUSE intent received");
                        allPlayController.getAllPlayPlayer().pause();
                    }
                    else
                    {
                        Log.i(m_TAG, "Can't Pause Player, it's null");
                        // With no player the notification's controls cannot act, so the
                        // notification is cancelled.
                        RemoveObsoleteNotification();
                    }
                    break;

                case AllPlayStreamerApplication.RESUME_PLAYBACK:
                    Log.i(m_TAG, "RESUME intent received");
                    if (allPlayPlayer != null)
                    {
                        Log.i(m_TAG, "Resuming Player");
                        allPlayController.getAllPlayPlayer().play();
                    }
                    else
                    {
                        Log.i(m_TAG, "Can't Resume Player, it's null");
                        RemoveObsoleteNotification();
                    }
                    break;

                case AllPlayStreamerApplication.SET_VOLUME:
                    Log.i(m_TAG, "SET_VOLUME intent received");
                    if (allPlayPlayer != null)
                    {
                        Log.i(m_TAG, "Setting Volume From Intent");
                        Bundle vol = intent.getExtras();
                        if (vol != null)
                        {
                            // Bundle.getInt returns 0 when "VOLUME" is missing, so an intent with
                            // extras but no "VOLUME" key sets the volume to 0.
                            int targetVolume = vol.getInt("VOLUME");
                            Log.i(m_TAG, "Volume =" + targetVolume);
                            allPlayPlayer.setVolume(targetVolume);
                        }
                        else
                        {
                            Log.i(m_TAG,"Expected a SET_VOLUME  Intent Extra:  Volume=<volume>   Didn't get it");
                        }
                    }
                    else
                    {
                        Log.i(m_TAG, "Can't set volume, player is null");
                    }
                    break;

                case AllPlayStreamerApplication.SET_SPEAKERS:
                    // Logs the same text as a notification click and does nothing else.
                    Log.i(m_TAG, "NOTIFICATION_CLICK");
                    break;

                case AllPlayStreamerApplication.SET_STREAM:
                    Log.i(m_TAG, "SET_STREAM");
                    Bundle station = intent.getExtras();
                    if (station != null)
                    {
                        // A missing "ID" key yields 0, so PlayItemByStreamID is called with 0.
                        int stationID = station.getInt("ID");
                        Log.i(m_TAG, "ID =" + stationID);
                        AllPlayStreamerApplication.PlayItemByStreamID(stationID);
                    }
                    else
                    {
                        Log.i(m_TAG,"Expected an SET_STREAM Intent Extra:  ID=<stationid>   Didn't get it");
                    }
                    break;

                default:
                    Log.i(m_TAG, "UNKNOWN intent received");

            }
        }
    }

    private void RemoveObsoleteNotification()
    {
        // Cancels the notification using the ID read from the current intent.
        m_Manager.cancel(m_notificationId);
    }
}
