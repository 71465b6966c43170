/*
 * Hosts the game's components as an Android activity. onCreate reads settings.properties from the
 * classpath into settings, then builds the ComponentManager and starts its components. Every later
 * lifecycle callback, touch, key and extension call is handed on to that manager. Because
 * componentManager is set only in onCreate, none of the other callbacks may run before it. The
 * static currentTime is shared with its readers and is refreshed on each CallExtension, not by a
 * timer.
 */
package com.allatia;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launcher activity: hosts the components and answers the native game's extension calls.
 */
public class JNexusInterface extends Activity {

    // The clock in seconds that the ad providers read; kept current on each call from the game.
    public static long currentTime;

    ComponentManager componentManager;
    /**
     * Stays empty when the resource is absent or unreadable, so getSetting then answers null for
     * every key.
     */
    Properties settings = new Properties();

    public static void log(String msg) {
        Log.i("JNexusInterface", msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getResourceAsStream gives null rather than throwing when the file is absent, hence the
        // check; try-with-resources closes the stream either way.
        try (InputStream in = JNexusInterface.class.getResourceAsStream("/settings.properties")) {
            if (in != null)
                settings.load(in);
        } catch (IOException e) {
            log("settings not read: " + e);
        }
        // Settings are loaded first, so a component that reads one while it starts finds it.
        componentManager = new ComponentManager(this);
        componentManager.startComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        componentManager.resumeComponents();
    }

    @Override
    protected void onPause() {
        componentManager.pauseComponents();
        super.onPause();
    }

    @Override
    protected void onStop() {
        componentManager.stopComponents();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        componentManager.destroyComponents();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        componentManager.saveComponents();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handled = componentManager.onTouchDown(event);
                break;
            case MotionEvent.ACTION_UP:
                handled = componentManager.onTouchUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handled = componentManager.onTouchMove(event);
                break;
        }
        // Cancel and any other action fall through with handled false; only an event that no
        // handler claimed reaches the activity's default handling.
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The || short-circuits, so the default key handling runs only when no handler claims the
        // key.
        return componentManager.dispatchKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return componentManager.dispatchKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // null when the settings file lacks the key.
    public String getSetting(String key) {
        return settings.getProperty(key);
    }

    public String CallExtension(Object caller, String message, String args) {
        // elapsedRealtime counts milliseconds since boot, sleep included; integer division
        // truncates to whole seconds, e.g. 12345 ms gives 12.
        currentTime = SystemClock.elapsedRealtime() / 1000;
        return componentManager.CallExtension(caller, message, args);
    }
}
