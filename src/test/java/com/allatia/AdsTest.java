/*
 * Drives the ad engine through the activity's CallExtension with ADS_ messages, as the game would,
 * against the UnityAds class. Each test checks the answers, the log lines and the LogEvent calls
 * that reach a Recorder. Init messages start threads named ADS_initilizer, so init joins them and
 * then idles the main looper to run the work they posted. Each test gets a fresh activity whose
 * component 0 is the engine.
 */
package com.allatia;

import static com.allatia.AppTest.logged;
import static com.allatia.AppTest.timesLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.allatia.adproviders.AdUnity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    JNexusInterface activity;
    AppTest.Recorder analytics = new AppTest.Recorder();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(JNexusInterface.class).setup().get();
        // Sits after the engine, so a LogEvent call the engine does not take reaches it and is
        // recorded as its message and args.
        activity.componentManager.components.add(analytics);
    }

    String call(String message, String args) {
        return activity.CallExtension(null, message, args);
    }

    // Sends an init message, waits for its thread, then runs what it left for the UI thread.
    void init(String message) throws InterruptedException {
        // YES only says the message was taken; the providers are set up afterwards on the
        // initializer thread, which is why the joins follow.
        assertEquals("YES", call(message, ""));
        for (Thread thread : initializers())
            thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Thread> initializers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("ADS_initilizer")).toList();
    }

    @Test
    public void initProvidersLoadsUnityAndGatesTheOtherMessages() throws InterruptedException {
        // Before any init the engine declines these messages, so they fall through to the
        // Recorder's NOTPROCESSED.
        assertEquals("NOTPROCESSED", call("ADS_HasAd", "0,0,0,0"));
        assertEquals("NOTPROCESSED", call("ADS_IsShowingFullscreenAd", ""));
        init("ADS_InitProviders");
        assertTrue(logged("AdEngine: com.allatia.adproviders.AdVungle not loaded"));
        assertTrue(logged("AdEngine: loading com.allatia.adproviders.AdUnity"));
        assertTrue(analytics.calls.contains("LogEvent AdProvider,SuccessAdLoading,Unity"));
        assertEquals("YES", call("ADS_HasAd", "0,0,0,0"));
    }

    @Test
    public void preloadInitializesOnceAndRequestsAnAd() throws InterruptedException {
        // Holding the engine's monitor leaves each initializer thread BLOCKED on it, so both are
        // alive before either can do any work.
        synchronized (activity.componentManager.components.get(0)) {
            // Both initializer threads start while the engine is busy.
            call("ADS_InitProviders", "");
            call("ADS_PreloadFullscreenAd", "");
            while (initializers().stream().filter(thread -> thread.getState() == Thread.State.BLOCKED).count() < 2)
                Thread.sleep(10);
        }
        init("ADS_PreloadFullscreenAd");
        // Three init requests were made in all, yet this count shows Unity was loaded only once.
        assertEquals(1, timesLogged("AdEngine: loading com.allatia.adproviders.AdUnity"));
        assertTrue(logged("AdEngine: Fetching ad for Unity"));
        assertEquals("YES", call("ADS_HasAd", "0,0,0,0"));
    }

    @Test
    public void hasAdAnswersForTheCurrentAndIncentivizedProvider() throws InterruptedException {
        init("ADS_InitProviders");
        // Args that are not in the four-number form still get an answer for the current provider.
        assertEquals("YES", call("ADS_HasAd", "x"));
        assertEquals("YES", call("ADS_HasAdV2", "INCENTIVIZED_VIDEO"));
        assertTrue(logged("AdEngine: hasIncentivizedAd()"));
        // Any other HasAdV2 argument is logged and answered as an ADS_HasAd.
        assertEquals("YES", call("ADS_HasAdV2", "0,0,0,1"));
        assertTrue(logged("AdEngine: ADS_HasAd: 0,0,0,1"));
        assertEquals("YES", call("ADS_HasAdV2", null));
        assertEquals("NOTPROCESSED", call("ADS_Unknown", ""));
        call("ADS_HideAd", "");
        assertTrue(logged("Unity: hideAd"));
    }

    @Test
    public void finishedAdsReachTheGameAndShowForFiveSeconds() throws InterruptedException {
        init("ADS_InitProviders");
        PrintStream out = System.out;
        ByteArrayOutputStream game = new ByteArrayOutputStream();
        // NativeFunctions prints each event sent to the game, so standard output is captured in
        // order to count them; the finally restores it even if an assertion fails.
        System.setOut(new PrintStream(game, true));
        try {
            assertEquals("YES", call("ADS_ShowFullscreenAd", ""));
            assertEquals("YES", call("ADS_ShowFullscreenAd", "INCENTIVIZED_VIDEO"));
        } finally {
            System.setOut(out);
        }
        // Limit -1 keeps trailing empty pieces, so the piece count minus one is the match count
        // even when the marker ends the text: two completions give three pieces, hence 2.
        assertEquals(2, game.toString().split("custom event VIDEO_AD_VIEW_COMPLETED", -1).length - 1);
        assertTrue(analytics.calls.contains("LogEvent AdProvider,ShowAd,Unity,Tier,4,Incetivized,false"));
        assertTrue(analytics.calls.contains("LogEvent AdProvider,ShowAd,Unity,Tier,4,Incetivized,true"));
        assertTrue(logged("AdEngine: Requesting ad for Unity"));
        assertEquals("YES", call("ADS_HasAd", "0,0,0,0"));

        // The showing flag lasts five seconds on the main looper's clock: still YES at 4 s, gone
        // at 6 s, when the answer is "0" rather than NO.
        assertEquals("YES", call("ADS_IsShowingFullscreenAd", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("YES", call("ADS_IsShowingFullscreenAd", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0", call("ADS_IsShowingFullscreenAd", ""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nextProviderMovesOnFromTheCurrentProviderInTurn() throws ReflectiveOperationException {
        AdEngine engine = (AdEngine) activity.componentManager.components.get(0);
        // providers is private, so it is reached by reflection; four AdUnity copies are appended
        // and renamed so the log lines tell them apart, with Regular the only one that is not
        // incentivized.
        Field field = AdEngine.class.getDeclaredField("providers");
        field.setAccessible(true);
        List<AdProvider> providers = (List<AdProvider>) field.get(engine);
        for (String name : new String[] {"Regular", "First", "Second", "Third"}) {
            AdProvider provider = name.equals("Regular") ? new AdUnity() {
                @Override
                public boolean isIncentivized() { return false; }
            } : new AdUnity();
            provider.name = name;
            providers.add(provider);
        }
        // Two regular moves end on a switch from First to Second; after resetViability(false), two
        // incentivized moves end on Second to Third, so the second run starts where the first left
        // off.
        assertTrue(engine.nextProvider(false));
        assertTrue(engine.nextProvider(false));
        assertTrue(logged("AdEngine: Provider switched from First (tier 4) to Second (tier 4)"));
        engine.resetViability(false);
        assertTrue(engine.nextProvider(true));
        assertTrue(engine.nextProvider(true));
        assertTrue(logged("AdEngine: Provider switched from Second (tier 4) to Third (tier 4)"));
    }

    @Test
    public void aLoadErrorReachesTheEngine() throws InterruptedException {
        // An empty app id, set after launch but read at init, makes UnityAds.initialize report
        // INVALID_ARGUMENT, which the engine counts as a load failure.
        activity.settings.setProperty("adproviders.unityads.appid", "");
        init("ADS_InitProviders");
        assertTrue(logged("AdEngine: Ad loading failed with Unity (tried 0 times)"));
        assertTrue(analytics.calls.contains("LogEvent AdProvider,FailAdLoading,Unity"));
        assertEquals("NO", call("ADS_HasAd", "0,0,0,0"));
        assertTrue(logged("AdEngine: No ads, stats for Ad Providers:"));
        assertEquals("NO", call("ADS_HasAdV2", "INCENTIVIZED_VIDEO"));
    }

    @Test
    public void aProviderIsNotViablePastThirtyFailuresUntilASuccess() {
        AdEngine engine = (AdEngine) activity.componentManager.components.get(0);
        AdUnity provider = new AdUnity();
        // Thirty failures leave the provider viable, the thirty-first drops it, and one success
        // restores it and zeroes failCount.
        for (int i = 0; i < 30; i++)
            engine.onAdLoadFailed(provider);
        assertTrue(provider.viable);
        engine.onAdLoadFailed(provider);
        assertFalse(provider.viable);
        engine.onAdLoadSuccess(provider);
        assertTrue(provider.viable);
        assertEquals(0, provider.failCount);
    }

    @Test
    public void offlineNothingIsFetchedAndTheAnswerIsNo() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the device offline both for the activity's isOnline
        // and for the UnityAds load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        init("ADS_PreloadFullscreenAd");
        assertEquals("NO", call("ADS_HasAd", "0,0,0,0"));
        assertEquals("NO", call("ADS_HasAdV2", "INCENTIVIZED_VIDEO"));
        assertTrue(logged("AdEngine: No internet connection, can't fetch live ads."));
        assertTrue(logged("AdEngine: hasAd: No internet connection, can't fetch live ads."));
        assertFalse(logged("AdEngine: Fetching ad for Unity"));
    }
}
