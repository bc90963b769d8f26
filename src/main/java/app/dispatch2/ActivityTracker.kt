package app.dispatch2

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities: which one is resumed, and whether the app is resumed at all (null
 * until the first lifecycle event tells). A change of the resumed state asks the client's delayed
 * request completions again (ClientRegistry.update), since they wait for the app to be resumed.
 */
class ActivityTracker(val client: RenbezaClient) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    val application: Application = client.options.application

    @Volatile
    var disposed = false

    /** The resumed activity, null while none is. */
    @Volatile
    var activity: Activity? = null

    /** The activity resumed last, kept weakly. */
    @Volatile
    var activityRef: WeakReference<Activity>? = null

    /** Told of every change of the resumed state. */
    val listeners = CopyOnWriteArrayList<(Boolean?) -> Unit>()

    @Volatile
    var isResumed: Boolean? = null
        private set

    val currentActivity: Activity? get() = activity

    init {
        application.registerActivityLifecycleCallbacks(this)
        application.registerComponentCallbacks(this)
    }

    /** Whether the app is resumed: null while unknown. */
    fun current(): Boolean? = isResumed

    private fun update(resumed: Boolean) {
        if (disposed) return
        val changed = isResumed != resumed
        isResumed = resumed
        if (changed) {
            for (listener in listeners) listener(resumed)
            client.clientManager.registry.update()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = activity
        activityRef = WeakReference(activity)
        update(true)
    }

    override fun onActivityPaused(activity: Activity) {
        if (this.activity === activity) {
            this.activity = null
            update(false)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activityRef?.get() === activity) activityRef = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onTrimMemory(level: Int) {
        // The app's UI went out of sight: it is no longer resumed.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            activity = null
            update(false)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {}

    override fun toString(): String = "ActivityTracker[" + describe(isResumed) + ": " + activityRef?.get() + "]"

    companion object {
        /** "F" while the app is resumed (foreground), "B" while it is not (background), "?" unknown. */
        @JvmStatic
        fun describe(resumed: Boolean?): String = when (resumed) {
            true -> "F"
            false -> "B"
            null -> "?"
        }
    }
}
