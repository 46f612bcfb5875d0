/*
 * Stand-in for Material's Snackbar, which no registry here serves: show() puts the text in front
 * of the user as a Toast, from the main thread whatever thread shows it. The action is not shown.
 */
package com.google.android.material.snackbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

public class Snackbar {
    public static final int LENGTH_LONG = 0;

    private final Context mContext;
    private final CharSequence mText;

    private Snackbar(View view, CharSequence text) {
        mContext = view.getContext();
        mText = text;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(view, text);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar(view, view.getResources().getText(resId));
    }

    public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
        return this;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, mText, Toast.LENGTH_LONG).show();
            }
        });
    }
}
