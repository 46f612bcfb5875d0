package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A volume bar, of the dialog or of one player.
 */
class AllPlayVolumeSeekBar extends SeekBar {

    /**
     * Told when the user presses or lets go of the dialog's master volume bar.
     */
    interface OnVolumeSeekBarPressedListener {
        void onVolumeSeekBarPressed(boolean pressed);
    }

    public AllPlayVolumeSeekBar(Context context) {
        super(context);
    }

    public AllPlayVolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
