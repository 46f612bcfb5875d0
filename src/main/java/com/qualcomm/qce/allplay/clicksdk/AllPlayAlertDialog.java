/*
 * Shows a titled message dialog whose only button, a positive one labelled with the platform's OK
 * string, closes it.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with an OK button that closes it.
 */
class AllPlayAlertDialog extends AlertDialog {

    AllPlayAlertDialog(Context context, String title, String message) {
        super(context);
        this.setTitle(title);
        this.setMessage(message);
        this.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses only; the caller is not told when OK is tapped.
                dialog.dismiss();
            }
        });
    }
}
