// Stand-in for AndroidX Fragment's FragmentLifecycleCallbacksDispatcher (not served by the
// registries here): the lifecycle events that a fragment manager hands to its dispatcher, which
// passes them up to the parent fragment's manager. app.holder.StateHolder (kind 16) implements it.
package androidx.fragment.app;

public interface FragmentLifecycleCallbacksDispatcher {

    void dispatchSaveInstanceState(boolean recursive);

    void dispatchStarted(boolean recursive);

    void dispatchStopped(boolean recursive);

    void dispatchViewCreated(boolean recursive);

    void dispatchViewDestroyed(boolean recursive);

    void dispatchActivityCreated(boolean recursive);

    void dispatchAttached(boolean recursive);

    void dispatchCreated(boolean recursive);

    void dispatchDestroyed(boolean recursive);

    void dispatchDetached(boolean recursive);

    void dispatchPaused(boolean recursive);

    void dispatchPreAttached(boolean recursive);

    void dispatchPreCreated(boolean recursive);

    void dispatchResumed(boolean recursive);
}
