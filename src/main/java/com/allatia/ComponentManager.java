/*
 * Builds a fixed set of optional components by reflecting on a hard-coded list of class names. It
 * then fans the host's lifecycle calls, input events and extension messages out to them.
 * Components load in list order, and that order decides which one gets the first chance at each
 * event or message. Components that also implement InputHandler go into a second list, so input
 * dispatch reaches only those. Both lists are filled once in the constructor, and the other
 * methods only walk them.
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

public class ComponentManager {

    JNexusInterface nexus;
    /**
     * Subset of components that implement InputHandler, kept in the same relative order and filled
     * only by loadComponent.
     */
    List<InputHandler> inputHandlers;
    List<Component> components;
    List<String> componentNames;

    private void log(String msg) {
        JNexusInterface.log("ComponentManager: " + msg);
    }

    /**
     * Each name is tried in turn; a class that cannot be found or instantiated is logged and
     * skipped, so the manager can end up with zero components.
     */
    public ComponentManager (JNexusInterface n) {
        nexus = n;
        componentNames = new LinkedList<String>();
        components = new LinkedList<Component>();
        inputHandlers = new LinkedList<InputHandler>();

        componentNames.add("com.allatia.AdEngine");
        componentNames.add("com.allatia.AmazonGameCircle");
        componentNames.add("com.allatia.AmazonIapManager");
        componentNames.add("com.allatia.ApsalarManager");
        componentNames.add("com.allatia.ChinaMobileGPlusManager");
        componentNames.add("com.allatia.ChinaMobileManager");
        componentNames.add("com.allatia.ChinaTelecomManager");
        componentNames.add("com.allatia.ChinaUnicomManager");
        componentNames.add("com.allatia.DefaultController");
        componentNames.add("com.allatia.FacebookManager");
        componentNames.add("com.allatia.FlurryManager");
        componentNames.add("com.allatia.GenericController");
        componentNames.add("com.allatia.GoogleGameCenter");
        componentNames.add("com.allatia.GoogleIAPManager");
        componentNames.add("com.allatia.GooglePlusButton");
        componentNames.add("com.allatia.IMediaAdManager");
        componentNames.add("com.allatia.MobclixManager");
        componentNames.add("com.allatia.NotificationManager");
        componentNames.add("com.allatia.OuyaGamePad");
        componentNames.add("com.allatia.OuyaIAPManager");
        componentNames.add("com.allatia.Sensors");
        componentNames.add("com.allatia.UmengManager");

        for(String s : componentNames) {
            loadComponent(s);
        }
    }

    protected void startComponents() {
        for(Component c : components)
            c.start(nexus);
    }

    private void loadComponent(String n) {
        Component c = instantiate(n);
        if (c != null) {
            log("loading " + n);
            components.add(c);
            // Registering here lets the input methods skip components that take no input.
            if(c instanceof InputHandler)
                inputHandlers.add((InputHandler) c);
        } else {
            log(n + " not loaded");
        }
    }

    // Components are optional: a class missing from the build simply yields null.
    public <T> T instantiate(String className)
    {
        try {
            Class<?> clazz = Class.forName(className);
            // newInstance needs an accessible no-argument constructor; any exception from lookup
            // or construction is swallowed and ends as null.
            return (T) clazz.newInstance();
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {}
        return null;
    }

    public boolean onTouchDown(MotionEvent event) {
        boolean handled = false;
        for(InputHandler handler : inputHandlers) {
            // Because of the short-circuit ||, once one handler returns true the later handlers
            // are not called, though the loop keeps iterating.
            handled = handled || handler.handleTouch(event);
        }
        return handled;
    }

    public boolean onTouchUp(MotionEvent event) {
        boolean handled = false;
        for(InputHandler handler : inputHandlers) {
            // As in onTouchDown, handlers after the first true result are skipped by the
            // short-circuit.
            handled = handled || handler.handleTouchUp(event);
        }
        return handled;
    }

    public boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        for(InputHandler handler : inputHandlers) {
            handled = handled || handler.handleKeyDown(keyCode, event);
            // The break makes the stop explicit; the result is true if any handler consumed the
            // key.
            if(handled) break;
        }
        return handled;
    }

    public boolean dispatchKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        for(InputHandler handler : inputHandlers) {
            handled = handled || handler.handleKeyUp(keyCode, event);
            if(handled) break;
        }
        return handled;
    }

    public boolean onTouchMove(MotionEvent event) {
        boolean handled = false;
        for(InputHandler handler : inputHandlers) {
            // Moves reuse handleTouch, the same entry point as touch-down events.
            handled = handled || handler.handleTouch(event);
            if(handled) break;
        }
        return handled;
    }

    /**
     * Lifecycle calls go to every component in load order, with no early exit.
     */
    protected void pauseComponents() {
        for(Component c : components)
            c.pause(nexus);
    }

    protected void resumeComponents() {
        for(Component c : components)
            c.resume(nexus);
    }

    public void stopComponents() {
        for(Component c : components)
            c.stop(nexus);
    }

    public void destroyComponents() {
        for(Component c : components)
            c.destroy(nexus);
    }

    protected void saveComponents() {
        for(Component c : components)
            c.save(nexus);
    }

    // The first component that does not answer "NOTPROCESSED" handles the call.
    public String CallExtension(Object caller, String message, String args) {
        for(Component c : components) {
            String result = c.CallExtension(caller, message, args);
            // A null result counts as handled and is reported as "0"; for example, if the first
            // component returns null, later components are never asked.
            if(result == null || "NOTPROCESSED".compareTo(result) != 0) {
                if(result == null) result = "0" ;
                return result;
            }
        }
        // Returned when the list is empty or every component declined.
        return "NOTPROCESSED" ;
    }
}
