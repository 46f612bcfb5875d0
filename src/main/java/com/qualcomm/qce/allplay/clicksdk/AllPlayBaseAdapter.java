package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the dialog's lists: rows over mPlayers, kept up to date from the controller's events
 * while the list is shown.
 */
abstract class AllPlayBaseAdapter extends BaseAdapter implements AllPlayControllerInternal.ControllerEventListener {

    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * The rows' items; getView decides what each one shows.
     */
    protected List<Object> mPlayers = new ArrayList<Object>();
    protected AllPlayPlayer mAllPlayPlayer;

    AllPlayBaseAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mAllPlayPlayer = AllPlayController.getInstance().getAllPlayPlayer();
    }

    protected void setData(List<Object> players) {
        this.mPlayers = players;
    }

    /**
     * Replaces the rows on the main thread, where getView reads them.
     */
    protected void updateDataSet(final List<Object> players) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setData(players);
                notifyDataSetChanged();
            }
        });
    }

    void addToControllerEventListener() {
        AllPlayController.getInstance().addControllerEventListener(this);
    }

    void removeFromControllerEventListener() {
        AllPlayControllerInternal.getInstance().removeControllerEventListener(this);
    }

    @Override
    public int getCount() {
        return this.mPlayers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mPlayers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
