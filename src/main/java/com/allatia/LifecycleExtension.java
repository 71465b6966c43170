package com.allatia;

/**
 * A component written against the activity's own lifecycle names. start runs onCreate, then
 * onStart; the other passes hand on to the matching callback.
 */
public interface LifecycleExtension extends Component {
    void onCreate(JNexusInterface nexus);
    default void onStart(JNexusInterface nexus) {}
    void onResume(JNexusInterface nexus);
    void onPause(JNexusInterface nexus);
    void onStop(JNexusInterface nexus);
    void onDestroy(JNexusInterface nexus);

    @Override
    default void start(JNexusInterface nexus) {
        onCreate(nexus);
        onStart(nexus);
    }

    @Override
    default void pause(JNexusInterface nexus) {
        onPause(nexus);
    }

    @Override
    default void resume(JNexusInterface nexus) {
        onResume(nexus);
    }

    @Override
    default void stop(JNexusInterface nexus) {
        onStop(nexus);
    }

    @Override
    default void destroy(JNexusInterface nexus) {
        onDestroy(nexus);
    }

    @Override
    default void save(JNexusInterface nexus) {}
}
