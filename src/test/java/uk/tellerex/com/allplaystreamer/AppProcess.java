package uk.tellerex.com.allplaystreamer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualcomm.qce.allplay.clicksdk.AllPlayController;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

/**
 * Test help: Robolectric keeps static state between tests in one JVM, where a device would start
 * a new process. kill() ends the app's process state; restart() starts the app again.
 */
public final class AppProcess
{
    private AppProcess()
    {
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Waits for the stand-in's speakers and returns the zone named so.
     */
    public static Zone zone(String name)
    {
        waitFor("zone " + name, () -> find(name) != null);
        return find(name);
    }

    private static Zone find(String name)
    {
        for (Zone zone : AllPlayController.getInstance().getAvailableZones())
        {
            if (zone.getDisplayName().equals(name))
            {
                return zone;
            }
        }
        return null;
    }

    /**
     * Ends a test: waits for the app's start to finish finding the speakers, so that it can't
     * leave them to the next test, then ends the process's state, speakers and all.
     */
    public static void end() throws ReflectiveOperationException
    {
        waitFor("the start", () -> !AllPlayController.getInstance().getAvailableZones().isEmpty());
        kill(false);
    }

    /**
     * Ends the process's state. The speakers stay on the network (their zones, playlists and
     * volumes) only when keepSpeakers is set.
     */
    public static void kill(boolean keepSpeakers) throws ReflectiveOperationException
    {
        PlayerManager.getInstance(null).stop();
        if (!keepSpeakers)
        {
            set(PlayerManager.class, "sInstance", null);
        }
        Class<?> internal = Class.forName("com.qualcomm.qce.allplay.clicksdk.AllPlayControllerInternal");
        set(internal, "sInitialized", false);
        set(internal, "sInstance", null);
        set(Class.forName("com.qualcomm.qce.allplay.clicksdk.AllPlayPlayer"), "sInstance", null);
        Class<?> dialog = Class.forName("com.qualcomm.qce.allplay.clicksdk.AllPlayDeviceDialog");
        set(dialog, "sAllPlayDeviceDialogInstance", null);
        set(dialog, "sDialogShown", false);
        clear(AllPlayStreamerApplication.class, "m_VolumeChangedListeners");
        clear(AllPlayStreamerApplication.class, "m_PlaybackContentChangedListeners");
        clear(RetrieveNewMetaTask.class, "m_MetaChangedListeners");
        AllPlayStreamerApplication.SetCurrentStreamID(null);
        AllPlayStreamerApplication.setCachedMeta(null);
        StreamContent.ITEMS.clear();
        StreamContent.ITEM_MAP.clear();
    }

    /**
     * The next start of the app, as after the user closed it: same storage, same speakers.
     */
    public static void restart() throws ReflectiveOperationException
    {
        kill(true);
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ((List<?>) field.get(null)).clear();
    }
}
