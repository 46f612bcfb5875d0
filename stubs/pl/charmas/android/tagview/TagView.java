/*
 * Stand-in for charmas's TagView, which no registry here serves: a TextView that shows the tags
 * as coloured pills, each linking to its page, joined by the separator.
 */
package pl.charmas.android.tagview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagView extends TextView {
    private List<Tag> mTags = new ArrayList<Tag>();
    private String mSeparator = " ";
    private boolean mUppercaseTags;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setTags(List<Tag> tags, String separator) {
        mTags = new ArrayList<Tag>(tags);
        mSeparator = separator;
        showTags();
    }

    public void setUppercaseTags(boolean uppercaseTags) {
        mUppercaseTags = uppercaseTags;
        showTags();
    }

    private void showTags() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Tag tag : mTags) {
            if (text.length() > 0) {
                text.append(mSeparator);
            }
            int start = text.length();
            text.append(' ').append(mUppercaseTags ? tag.text.toUpperCase(Locale.getDefault()) : tag.text).append(' ');
            if (tag.link != null) {
                text.setSpan(new URLSpan(tag.link), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setSpan(new BackgroundColorSpan(tag.backgroundColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(tag.textColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }

    public static class Tag {
        private final String text;
        private final String link;
        private final int backgroundColor;
        private final int textColor;

        public Tag(String text, String link, int backgroundColor, int textColor) {
            this.text = text;
            this.link = link;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }
    }
}
