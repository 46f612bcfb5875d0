/*
 * A form screen for adding a stream from a name, a stream URL and an image URL. onCreate binds the
 * three text fields and sets the button's click handler to AddURLStream. That method reads the
 * fields, flags a missing name or a missing or malformed stream URL, and then either passes all
 * three values to StreamContent.AddStream or moves focus to a failing field.
 */
package uk.tellerex.com.allplaystreamer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import uk.tellerex.com.allplaystreamer.Stream.StreamContent;

public class AddStream extends AppCompatActivity {

    private EditText m_NameText;
    private EditText m_StreamURLText;
    private EditText m_ImageURLText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_stream);
        m_NameText = findViewById(R.id.new_stream_name);
        m_ImageURLText = findViewById(R.id.new_stream_image_url);
        m_StreamURLText = findViewById(R.id.new_stream_URL);
        Button addStreamButton = findViewById(R.id.add_stream_button);
        addStreamButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              AddURLStream();
          }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The image URL is never checked, so an empty one is passed on as an empty string.
     */
    private void AddURLStream()
    {
        boolean cancel = false;
        View focusView = null;

        String imageURL = m_ImageURLText.getText().toString();
        String streamURL= m_StreamURLText.getText().toString();
        String name     = m_NameText.getText().toString();

        // Check for a valid name
        if (TextUtils.isEmpty(name)) {
            m_NameText.setError(getString(R.string.error_field_required));
            focusView = m_NameText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(name)) {
            m_NameText.setError(getString(R.string.error_cannot_be_empty));
            focusView = m_NameText;
            cancel = true;
        }

        // Check for a valid stream URL.
        if (TextUtils.isEmpty(streamURL)) {
            m_StreamURLText.setError(getString(R.string.error_field_required));
            focusView = m_StreamURLText;
            cancel = true;
        } else if (!isUriValid(streamURL)) {
            m_StreamURLText.setError(getString(R.string.error_invalid_uri));
            focusView = m_StreamURLText;
            cancel = true;
        }

        // Whenever cancel is true, one of the failing branches has also set focusView, so the
        // requestFocus call below never sees null.
        if(cancel == false)
        {
            StreamContent.AddStream(name, streamURL, imageURL);
        }
        else
        {
            focusView.requestFocus();
        }
    }

    // A URI is accepted as long as it contains a scheme separator
    private boolean isUriValid(String streamURI) {

        return streamURI.contains("://");
    }
}
