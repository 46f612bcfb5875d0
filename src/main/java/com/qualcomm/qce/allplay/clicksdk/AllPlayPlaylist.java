package com.qualcomm.qce.allplay.clicksdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of media items.
 */
public class AllPlayPlaylist {

    /**
     * Owned by the playlist. The constructors, setItems and getItems copy elements in or out, so
     * callers never hold this list.
     */
    private final List<AllPlayMediaItem> mMediaItemList = new ArrayList<AllPlayMediaItem>();
    private String mUserData;

    /**
     * Default constructor. Creates an empty playlist.
     */
    public AllPlayPlaylist() {

    }

    /**
     * Constructor. Populates the playlist with the given media item.
     *
     * @param item Media item to add to the playlist.
     */
    public AllPlayPlaylist(AllPlayMediaItem item) {
        // Unlike addItem, this adds the item even when it is null.
        mMediaItemList.add(item);
    }

    /**
     * Constructor. Populates the playlist with the given media items.
     *
     * @param items List of media items to add to the playlist.
     */
    public AllPlayPlaylist(List<AllPlayMediaItem> items) {
        // A null list yields an empty playlist.
        if (items != null) {
            mMediaItemList.addAll(items);
        }
    }

    /**
     * Get the media item at a specific index. Index is zero-based, so the first
     * item is at index 0.
     *
     * @param index The index to look at.
     * @return The AllPlayMediaItem at the index, or null if index is out of range.
     */
    public AllPlayMediaItem getItemAt(int index) {
        // Any index outside the list, including -1, gives null instead of throwing.
        if (0 <= index && index < mMediaItemList.size()) {
            return mMediaItemList.get(index);
        } else {
            return null;
        }
    }

    /**
     * Get a copy of the list of media items in the playlist.
     *
     * @return A new copy of the list.
     */
    public List<AllPlayMediaItem> getItems() {
        List<AllPlayMediaItem> newList = new ArrayList<AllPlayMediaItem>();
        newList.addAll(mMediaItemList);
        return newList;
    }

    /**
     * Set the media items in the playlist. All previous items are removed.
     *
     * @param items The new list of media items.
     */
    public void setItems(List<AllPlayMediaItem> items) {
        // Cleared first, so passing null leaves the playlist empty.
        mMediaItemList.clear();
        if (items != null) {
            mMediaItemList.addAll(items);
        }
    }

    /**
     * Add a media item to the end of the playlist.
     *
     * @param item The item to add.
     */
    public void addItem(AllPlayMediaItem item) {
        // Null items are ignored.
        if(item == null){
            return;
        }
        mMediaItemList.add(item);
    }

    /**
     * Insert an item at a specific index.
     *
     * @param index The index to use
     * @param item The media item to add.
     */
    public void addItem(int index, AllPlayMediaItem item) {
        // A negative index or null item is ignored. An index at or past the end appends, e.g.
        // index 10 on a 3-item list adds at index 3.
        if (index >= 0 && item != null) {
            if (index >= mMediaItemList.size()) {
                mMediaItemList.add(item);
            } else {
                mMediaItemList.add(index, item);
            }
        }
    }

    /**
     * Remove all items from the playlist.
     */
    public void clear() {
        mMediaItemList.clear();
    }

    /**
     * Get the number of items contained in the playlist.
     *
     * @return The number of items.
     */
    public int getSize() {
        return mMediaItemList.size();
    }

    /**
     * Get the user data which is free-form and can be set with setUserData.
     *
     * @return The user data string that was set.
     */
    public String getUserData() {
        return mUserData;
    }

    /**
     * Set a free form string that can be used to provide data to the library
     * from the application.
     *
     * @param userData Free form string.
     */
    public void setUserData(String userData) {
        mUserData = userData;
    }
}
