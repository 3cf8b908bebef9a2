/*
 * Stand-in for the rewarded-video ad SDK (an ad service, not rebuilt here): no ad is fetched;
 * the video "plays" at once, each step of the listener called in order on the main thread.
 */
package com.mob.adsdk;

import android.app.Activity;

public class AdSdk {
    private static final AdSdk INSTANCE = new AdSdk();

    public interface RewardVideoAdListener {
        void onAdLoad(String placementID);

        void onVideoCached(String placementID);

        void onAdShow(String placementID);

        void onReward(String placementID);

        void onAdClick(String placementID);

        void onVideoComplete(String placementID);

        void onAdClose(String placementID);

        void onError(String placementID, int code, String message);
    }

    public static AdSdk getInstance() {
        return INSTANCE;
    }

    public void loadRewardVideoAd(Activity activity, final String placementID, boolean muted, final RewardVideoAdListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoad(placementID);
                listener.onVideoCached(placementID);
                listener.onAdShow(placementID);
                listener.onVideoComplete(placementID);
                listener.onReward(placementID);
                listener.onAdClose(placementID);
            }
        });
    }
}
