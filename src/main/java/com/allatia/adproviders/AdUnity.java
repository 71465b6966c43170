/*
 * Adapts the Unity Ads SDK to the AdProvider contract as an incentivized ad source. initialize
 * reads the app id setting and posts SDK setup to the UI thread, with this object as the SDK
 * listener. The initialized flag is set only if the SDK reports support. hasAd and show act only
 * when both the SDK and that flag report initialization. The SDK callbacks update the loaded flag
 * and report ready, failure and dismissal to engine.
 */
package com.allatia.adproviders;

import com.allatia.AdProvider;
import com.allatia.JNexusInterface;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class AdUnity extends AdProvider implements
        IUnityAdsListener {
    UnityAds unityAds;
    AdProvider listener;
    JNexusInterface jNexus;
    /**
     * Set on the UI thread once the SDK accepts initialization and cleared by onDestroy, so a
     * destroyed adapter reports no ad.
     */
    boolean initialized = false;
    volatile boolean pending = false;

    public AdUnity() {
        tier = TIER_4;
        setLoaded(false);
        name = "Unity";
    }

    @Override
    public String CallExtension(Object obj, String type, String cmd) {
        // No extension commands are handled, so every call gets this fixed reply.
        return "NOTPROCESSED";
    }

    @Override
    public void fetchAd() {
    }

    @Override
    public void onResume(final JNexusInterface jn) {
        log("onResume");
    }

    @Override
    public void onPause(final JNexusInterface jn) {
        log("onPause");
    }

    @Override
    public void onStop(final JNexusInterface jn) {
    }

    @Override
    public void onCreate(final JNexusInterface jn) {
    }

    @Override
    public void onDestroy(final JNexusInterface jn) {
        initialized = false;
    }

    @Override
    public boolean isIncentivized() {
        return true;
    }

    @Override
    public void onForeground() {
    }

    @Override
    public boolean hasAd() {
        boolean result = false;
        if (unityAds.isInitialized() && initialized) {
            if (unityAds.isReady()) {
                result = true;
                log("ready");
            } else {
                log("not ready");
            }
        }
        return result;
    }

    @Override
    public void show() {
        if (unityAds.isInitialized() && initialized) {
            // listener is assigned in initialize, so initialize must run before show can lock on
            // it.
            synchronized (listener) {
                log("show");
                setLoaded(true);
                unityAds.show(jNexus);
            }
        }
    }

    @Override
    public void hide() {
        log("hideAd");
    }


    @Override
    public void initialize(final JNexusInterface jn) {
        log("Init");
        // The same object is cast to IUnityAdsListener for the SDK and passed to every engine
        // callback.
        listener = this;
        setLoaded(false);
        jNexus = jn;
        final String appId = jn.getSetting("adproviders.unityads.appid");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (engine) {
                    // Setup UnityAds
                    if (unityAds.isSupported()) {
                        unityAds.initialize(jNexus, appId, (IUnityAdsListener) listener, false);
                        initialized = true;
                    }
                }
            }
        };
        // Setup runs later on the UI thread, so hasAd returns false until then.
        jNexus.runOnUiThread(r);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        setLoaded(false);
        engine.onAdLoadFailed(listener);
        log("error");
    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
        // The loaded flag is cleared whatever the finish state, before engine learns of the
        // dismissal.
        setLoaded(false);
        log("finish");
        engine.onAdDismissed(listener);
    }

    @Override
    public void onUnityAdsReady(String s) {
        engine.onAdLoadSuccess(listener);
        log("ready");
    }

    @Override
    public void onUnityAdsStart(String s) {
        setLoaded(true);
        log("start");
    }
}
