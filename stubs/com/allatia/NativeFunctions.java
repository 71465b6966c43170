/*
 * Stand-in for the native game engine's entry (com.allatia.NativeFunctions), which this build
 * does not have: it prints each event as the game would receive it.
 */
package com.allatia;

public class NativeFunctions {
    public static void send_custom_event(Events.nx_custom_event_t event) {
        System.out.println("game: custom event " + event.custom_name + " (parm1 \"" + event.parm1 + "\", parm2 \"" + event.parm2 + "\")");
    }
}
