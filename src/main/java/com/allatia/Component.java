package com.allatia;

/**
 * A part of the app that ComponentManager loads by name and runs through the activity's
 * lifecycle passes and the game's extension calls.
 */
public interface Component {
    void start(JNexusInterface nexus);
    void pause(JNexusInterface nexus);
    void resume(JNexusInterface nexus);
    void stop(JNexusInterface nexus);
    void destroy(JNexusInterface nexus);
    void save(JNexusInterface nexus);

    // Answers "NOTPROCESSED" for a call it does not take.
    String CallExtension(Object caller, String message, String args);
}
