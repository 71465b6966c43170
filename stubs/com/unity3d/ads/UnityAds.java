/*
 * Stand-in for the Unity Ads SDK (com.unity3d.ads), an ad service that this build does not have:
 * only the members the app calls. It serves no real ads: an initialize with a game id makes an ad
 * ready while the device is online, a show plays it at once to the end and makes the next one
 * ready.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UnityAds {
    public enum UnityAdsError { INVALID_ARGUMENT, SHOW_ERROR }
    public enum FinishState { COMPLETED }

    private static final String PLACEMENT = "video";

    private static IUnityAdsListener listener;
    private static boolean initialized;
    private static boolean ready;

    // Every device the stand-in runs on is supported.
    public static boolean isSupported() {
        return true;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        initialized = false;
        ready = false;
        if (gameId == null || gameId.isEmpty()) {
            listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "no game id given");
            return;
        }
        initialized = true;
        load(activity);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        if (!ready) {
            listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad is ready");
            return;
        }
        ready = false;
        listener.onUnityAdsStart(PLACEMENT);
        listener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
        load(activity);
    }

    // Ads come over the network: offline none becomes ready.
    private static void load(Activity activity) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            return;
        ready = true;
        listener.onUnityAdsReady(PLACEMENT);
    }
}
