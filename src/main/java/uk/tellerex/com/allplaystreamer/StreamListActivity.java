/*
 * Binds the shared StreamContent.ITEMS list to a ListView and wires it to the app. A tap plays
 * that position through AllPlayStreamerApplication, and a long press removes it from the shared
 * list. The now-playing area gets a fresh AudioFragment on create and after each tap. Before the
 * first fragment, a current stream ID is set whenever the stored one has no entry in ITEM_MAP. The
 * menu opens AddStream or imports and exports through ImportExportData, and each path that can
 * change ITEMS is followed by notifyDataSetChanged.
 */
package uk.tellerex.com.allplaystreamer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

/**
 * Launcher screen: the stream list above the now-playing screen of the current stream. Tapping a
 * stream plays it, a long press removes it.
 */
public class StreamListActivity extends AppCompatActivity
{
    private ListView m_StreamList;
    private ArrayAdapter<StreamContent.StreamItem> m_StreamAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_list);
        setTitle(AllPlayStreamerApplication.GetApplicationTitle());

        // The adapter wraps StreamContent.ITEMS itself rather than a copy made here, so any change
        // to that list reaches the screen only after notifyDataSetChanged.
        m_StreamAdapter = new ArrayAdapter<StreamContent.StreamItem>(this, android.R.layout.simple_list_item_1, StreamContent.ITEMS);
        m_StreamList = findViewById(R.id.stream_list);
        m_StreamList.setAdapter(m_StreamAdapter);
        m_StreamList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list position is passed straight on as the stream ID, so list order and
                // stream IDs must stay in step.
                AllPlayStreamerApplication.PlayItemByStreamID(position);
                ShowNowPlaying();
            }
        });
        m_StreamList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Removal changes the list under the adapter, so the next line must tell the
                // ListView, or it keeps a stale row count.
                StreamContent.RemoveStream(position);
                m_StreamAdapter.notifyDataSetChanged();
                // Returning true consumes the long press, so the same touch does not also fire the
                // click listener and play the stream being removed.
                return true;
            }
        });

        // AudioFragment needs a current stream: the first one until the user picks another.
        if (StreamContent.ITEM_MAP.get(AllPlayStreamerApplication.GetCurrentStreamID()) == null)
        {
            // Runs only when the stored ID has no item, for example when it is still null on a
            // fresh start.
            AllPlayStreamerApplication.SetCurrentStreamID(StreamContent.GetFirst());
        }
        // Comes after the ID is set, because the fragment reads the current stream when it is
        // created.
        ShowNowPlaying();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // AddStream may have added one.
        m_StreamAdapter.notifyDataSetChanged();
    }

    /**
     * AudioFragment reads the current stream when created, so each choice gets a new one.
     */
    private void ShowNowPlaying()
    {
        // Replacing rather than adding keeps a single fragment in now_playing; commit() schedules
        // the change instead of applying it at once.
        getFragmentManager().beginTransaction().replace(R.id.now_playing, new AudioFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.stream_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_add_stream:
                startActivity(new Intent(this, AddStream.class));
                return true;

            case R.id.action_import:
                ImportExportData.importData(m_StreamList, this);
                // Import can rewrite ITEMS, so the list is redrawn here; export only reads it and
                // needs no refresh.
                m_StreamAdapter.notifyDataSetChanged();
                return true;

            case R.id.action_export:
                ImportExportData.exportData(m_StreamList, this);
                return true;
        }
        // Any other item, such as the home button, is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
