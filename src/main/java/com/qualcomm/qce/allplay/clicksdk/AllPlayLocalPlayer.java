/*
 * Describes the local device as a player, with a type code (TYPE_PHONE or TYPE_TABLET) fixed at
 * construction and a constant display name.
 */
package com.qualcomm.qce.allplay.clicksdk;

class AllPlayLocalPlayer {

    public static final int TYPE_PHONE = 1;
    public static final int TYPE_TABLET = 2;

    private final int mType;

    public AllPlayLocalPlayer(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public String getDisplayName() {
        return "This Device";
    }

}
