/*
 * Checks the activity and its ComponentManager under Robolectric: which components load at start,
 * that lifecycle passes reach each component, that input stops at the first handler claiming it,
 * and that extension calls go to components in list order. Recorder is put straight into the
 * manager's lists after setup, so it misses the start pass. logged and timesLogged match whole
 * messages logged under the JNexusInterface tag and are shared with AdsTest.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** A component and input handler put into the manager's lists by a test; it records its calls. */
    static class Recorder implements Component, InputHandler {
        final List<String> calls = new ArrayList<>();
        /**
         * false by default, so each event passes on to the next handler.
         */
        boolean claims;
        /**
         * Declines by default, so the search goes on to the next component.
         */
        String answer = "NOTPROCESSED";

        public void start(JNexusInterface nexus) { calls.add("start"); }
        public void pause(JNexusInterface nexus) { calls.add("pause"); }
        public void resume(JNexusInterface nexus) { calls.add("resume"); }
        public void stop(JNexusInterface nexus) { calls.add("stop"); }
        public void destroy(JNexusInterface nexus) { calls.add("destroy"); }
        public void save(JNexusInterface nexus) { calls.add("save"); }

        public String CallExtension(Object caller, String message, String args) {
            calls.add(message + " " + args);
            return answer;
        }

        public boolean handleTouch(MotionEvent event) { calls.add("touch"); return claims; }
        public boolean handleTouchUp(MotionEvent event) { calls.add("touchUp"); return claims; }
        public boolean handleKeyDown(int keyCode, KeyEvent event) { calls.add("keyDown"); return claims; }
        public boolean handleKeyUp(int keyCode, KeyEvent event) { calls.add("keyUp"); return claims; }
    }

    static long timesLogged(String line) {
        // An exact match on the message, counted over the test's whole log, so a line logged twice
        // counts 2.
        return ShadowLog.getLogsForTag("JNexusInterface").stream().filter(item -> item.msg.equals(line)).count();
    }

    static boolean logged(String line) {
        return timesLogged(line) > 0;
    }

    @Test
    public void startLoadsAndStartsAdEngine() {
        JNexusInterface activity = Robolectric.buildActivity(JNexusInterface.class).setup().get();
        // Only AdEngine is in the list; the Sensors class did not load and is logged as such.
        assertEquals(1, activity.componentManager.components.size());
        assertTrue(activity.componentManager.components.get(0) instanceof AdEngine);
        assertTrue(logged("ComponentManager: com.allatia.Sensors not loaded"));
        assertTrue(logged("AdEngine: OnCreate"));
        assertTrue(logged("AdEngine: onStart"));
    }

    @Test
    public void lifecyclePassesReachEachComponent() {
        ActivityController<JNexusInterface> controller = Robolectric.buildActivity(JNexusInterface.class).setup();
        Recorder recorder = new Recorder();
        controller.get().componentManager.components.add(recorder);
        // Added after setup, the recorder sees only the passes that follow, in the controller's
        // order; saveInstanceState arrives as save.
        controller.pause().resume().pause().saveInstanceState(new Bundle()).stop().destroy();
        assertEquals(List.of("pause", "resume", "pause", "save", "stop", "destroy"), recorder.calls);
        // The resume pass reaches the engine as well, which logs it.
        assertTrue(logged("AdEngine: appEnteredForeground"));
        assertTrue(logged("AdEngine: onDestroy"));
    }

    @Test
    public void inputStopsAtTheFirstHandlerThatClaimsIt() {
        JNexusInterface activity = Robolectric.buildActivity(JNexusInterface.class).setup().get();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        activity.componentManager.inputHandlers.add(first);
        activity.componentManager.inputHandlers.add(second);
        // obtain takes down time, event time, action, x, y and meta state.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);

        // Unclaimed: every handler sees it, then the activity's default handling answers.
        assertFalse(activity.onTouchEvent(down));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, key));
        // second's list shows that both events went past the first handler.
        assertEquals(List.of("touch", "keyDown"), second.calls);

        // Once first claims, second is never asked: its list stays at the two unclaimed calls.
        first.claims = true;
        assertTrue(activity.onTouchEvent(down));
        assertTrue(activity.onTouchEvent(up));
        assertTrue(activity.onTouchEvent(move));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, key));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, key));
        // Move is recorded as touch because it is dispatched to handleTouch like a down; up goes
        // to handleTouchUp.
        assertEquals(List.of("touch", "keyDown", "touch", "touchUp", "touch", "keyDown", "keyUp"), first.calls);
        assertEquals(2, second.calls.size());
    }

    @Test
    public void callExtensionGoesToComponentsInOrder() {
        JNexusInterface activity = Robolectric.buildActivity(JNexusInterface.class).setup().get();
        // No component takes an unknown message, so NOTPROCESSED comes back unchanged.
        assertEquals("NOTPROCESSED", activity.CallExtension(null, "GAME_Unknown", "a"));

        Recorder first = new Recorder();
        Recorder second = new Recorder();
        activity.componentManager.components.add(first);
        activity.componentManager.components.add(second);
        // first declines, so its call is recorded and second's answer is returned.
        second.answer = "42";
        assertEquals("42", activity.CallExtension(null, "GAME_Score", "a"));
        assertEquals(List.of("GAME_Score a"), first.calls);

        // A null answer counts as "0" and stops the search.
        first.answer = null;
        assertEquals("0", activity.CallExtension(null, "GAME_Score", "b"));
        // second still holds only the earlier call, so it was never asked for b.
        assertEquals(List.of("GAME_Score a"), second.calls);
    }
}
