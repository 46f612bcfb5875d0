package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AllPlay button. AllPlayControllerInternal keeps every button attached to a window up to date.
 */
public class AllPlayButtonView extends ImageButton {

    /**
     * The buttons now attached to a window.
     */
    private static final List<AllPlayButtonView> sAllPlayButtonViews = new CopyOnWriteArrayList<AllPlayButtonView>();

    public AllPlayButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setImageResource(R.drawable.icon_allplay_actionbar_frame_11);
    }

    static List<AllPlayButtonView> getAllPlayButtonViews() {
        return sAllPlayButtonViews;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sAllPlayButtonViews.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        sAllPlayButtonViews.remove(this);
        super.onDetachedFromWindow();
    }

    /**
     * Shows the busy animation while a zone buffers.
     */
    void startAnimation() {
        this.setImageResource(R.drawable.allplay_actionbar_button_anim);
        ((AnimationDrawable) this.getDrawable()).start();
    }

    void stopAnimation() {
        this.setImageResource(R.drawable.icon_allplay_actionbar_frame_11);
    }

    /**
     * @param playerEnabled true while an AllPlay player is selected
     */
    void onPlayerChanged(boolean playerEnabled) {
        this.setActivated(playerEnabled);
    }
}
