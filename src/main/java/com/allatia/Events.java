package com.allatia;

/**
 * The event records handed to the native game.
 */
public class Events {
    public static class nx_custom_event_t {
        public String custom_name;
        public String parm1;
        public String parm2;
    }
}
