/*
 * Saves the stream list to, and loads it from, a JSON file in an "AllPlayStreamer" folder on
 * external storage. The file holds a "Version" string and a "Streams" array whose entries carry
 * "Name", "StreamURL" and "LogoURL". Export writes every item in StreamContent.ITEMS, and import
 * passes each entry to StreamContent.AddStream, adding to the current list. Both resolve the file
 * through getFileHandle, which may ask for storage permission, and report results with Snackbars
 * on the given view.
 */
package uk.tellerex.com.allplaystreamer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

public class ImportExportData
{
    private static final String m_TAG="ImportExport";
    /**
     * Appended to the external storage root, so the leading and trailing slashes produce a
     * subfolder path.
     */
    private static String IMPORTEXPORTDIR="/AllPlayStreamer/";
    private static String IMPORTEXPORTFILE="AllPlayStreams.json";
    /**
     * An imported file must carry exactly this version string or none of its streams are added.
     */
    private static final String JSONVERSION="1";
    /**
     * Passed to requestPermissions and returned to the activity's permission result callback to
     * identify this request.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * On API 23 and later, asks for write permission when it is missing. The request is
     * asynchronous, so the file handle is returned in this call whatever the user answers. mkdirs
     * creates the folder when needed and does nothing if it already exists.
     */
    private static File getFileHandle(Activity theActivity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Marshmallow jiggery pokery needed for android SD card access
            int hasWriteExternalPermission = AllPlayStreamerApplication.getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED)
            {
                requestStoragePermission(theActivity);
            }

        }

        File rootStorageFolder = Environment.getExternalStorageDirectory();
        File importExportFolder = new File (rootStorageFolder.getAbsolutePath() + IMPORTEXPORTDIR);
        importExportFolder.mkdirs();
        return new File(importExportFolder, IMPORTEXPORTFILE);
    }

    private static void requestStoragePermission(final Activity theActivity)
    {

        // Either branch issues the same permission request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(theActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            ActivityCompat.requestPermissions(theActivity,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_ASK_PERMISSIONS);

        }
        else
        {
            ActivityCompat.requestPermissions(theActivity,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_ASK_PERMISSIONS);
        }
    }



    protected static void importData(View theView, Activity theActivity)
    {
        FileInputStream importFileInputStream=null;
        try
        {
             // A missing file shows "No Import file found." and ends the import at the null check
             // below.
             importFileInputStream = new FileInputStream(getFileHandle(theActivity));
        }
        catch (FileNotFoundException e1)
        {
            Snackbar.make(theView, "No Import file found.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            e1.printStackTrace();
        }

        if (importFileInputStream == null)
        {
            return;
        }

        try
        {
            // Lines are rejoined with newlines, so the JSON parser sees the file's content line by
            // line as written.
            StringBuffer jsonBuffer = new StringBuffer();
            BufferedReader streamreader = new BufferedReader( new InputStreamReader(importFileInputStream));

            String nextLine;
            while ((nextLine = streamreader.readLine()) != null)
            {
                jsonBuffer.append(nextLine);
                jsonBuffer.append("\n");
            }

            importFileInputStream.close();


            // build JSON Root Object.
            JSONObject jObject = new JSONObject(jsonBuffer.toString());
            Log.i(m_TAG, "Imported JSON Data: " + jObject.toString());

            // getString throws when "Version" is absent, which lands in the JSONException handler
            // as "Import File Corrupt.".
            String version = jObject.getString("Version");
            if (version != null && version.compareTo(JSONVERSION) == 0)
            {
                JSONArray streamArray = jObject.getJSONArray("Streams");

                if (streamArray != null)
                {
                    // loop the array, adding each stream.
                    for (int i = 0; i < streamArray.length(); i++)
                    {
                        JSONObject jsonStation = streamArray.getJSONObject(i);
                        String displayName = jsonStation.getString("Name");
                        String streamURL = jsonStation.getString("StreamURL");
                        // All three keys are required; a missing one throws part way through the
                        // loop, and streams added before that entry stay in the list.
                        String logoURL = jsonStation.getString("LogoURL");

                        StreamContent.AddStream(displayName, streamURL,logoURL);
                    }
                }
                Snackbar.make(theView, "Imported stream items from external storage", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
            else
            {
                // A version mismatch is only logged, so the user sees no Snackbar.
                Log.i(m_TAG,"ImportExportData - Unknown JSON version Number");
            }
        }
        catch(FileNotFoundException e)
        {
            Snackbar.make(theView, "No Import file found.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            Log.e(m_TAG," Import FileNotFoundException: " + e.getStackTrace());
        }
        catch (IOException e)
        {
            Snackbar.make(theView, "No Import file found.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            Log.e(m_TAG,"Import IOException: " + e.getStackTrace());
        }
        catch (JSONException e)
        {
            Snackbar.make(theView, "Import File Corrupt.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            Log.e(m_TAG,"Import JSONException: " + e.getStackTrace());
        }
    }

    public static void exportData(View theView, Activity theActivity)
    {
        FileOutputStream exportFileOutputStream=null;

        try
        {
            // Opening a FileOutputStream truncates any existing export file, so each export
            // replaces the previous one.
            exportFileOutputStream=new FileOutputStream(getFileHandle(theActivity));
        }
        catch (FileNotFoundException e1)
        {
            Snackbar.make(theView, R.string.failed_to_create_export_file, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            Log.e(m_TAG,"Export FileNotFoundException: " + e1.getStackTrace());
        }

        if (exportFileOutputStream==null)
        {
            return;
        }

        // The writer uses the platform default charset.
        BufferedWriter streamwriter=new BufferedWriter(new OutputStreamWriter(exportFileOutputStream));

        JSONObject jObject=new JSONObject();
        try
        {
            jObject.put("Version", JSONVERSION);

            JSONArray streamArray = new JSONArray();
            for (StreamContent.StreamItem item : StreamContent.ITEMS)
            {
                JSONObject jsonStation = new JSONObject();
                jsonStation.put("Name", item.DisplayName);
                jsonStation.put("StreamURL",item.URL);
                jsonStation.put("LogoURL", item.LogoURL);
                streamArray.put(jsonStation);
            }

            jObject.put("Streams",streamArray);
            // The JSON is written as one line with no indentation.
            String jsonString=jObject.toString();
            streamwriter.write(jsonString);
            streamwriter.close();

            // For example, a list of 5 streams shows "Exported 5 stream items to external
            // storage".
            Snackbar.make(theView, "Exported " + StreamContent.ITEMS.size() + " stream items to external storage", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
        catch (JSONException e)
        {

            Snackbar.make(theView, "Data Error", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            Log.e(m_TAG,"Export JSONException: " + e.getStackTrace());
        }
        catch (IOException e)
        {
            Snackbar.make(theView, "Storage Error", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            Log.e(m_TAG,"Export IOException: " + e.getStackTrace());
        }
    }



}
