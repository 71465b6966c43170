package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The start (README), not one of the tests: launches JNexusInterface under Robolectric and plays
 * the native game's part, reading lines "MESSAGE [ARGS]" from standard input, passing each to the
 * activity's CallExtension and printing the answer. At the end of the input the activity closes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws IOException {
        ShadowLog.stream = System.out;
        ActivityController<JNexusInterface> controller = Robolectric.buildActivity(JNexusInterface.class).setup();
        JNexusInterface activity = controller.get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        long last = System.currentTimeMillis();
        String line;
        while ((line = in.readLine()) != null) {
            // The UI thread's queued work runs, on a clock moved on by the time that has passed.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty())
                continue;
            String args = parts.length > 1 ? parts[1].trim() : "";
            System.out.println("game> " + line.trim());
            System.out.println("answer: " + activity.CallExtension(null, parts[0], args));
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
    }
}
