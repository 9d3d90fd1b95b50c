/*
 * Counts started activities to detect the app coming to the foreground, and resets the session
 * start time at that moment. The other callbacks do nothing.
 */
package l0

import android.app.Activity
import android.app.Application
import android.os.Bundle
import javax.inject.Inject
import javax.inject.Singleton
import w0.TargetCacheRepository

@Singleton
class LifecycleCallback
@Inject
constructor(
    private val targetCacheRepository: TargetCacheRepository,
) : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    // The app comes to the foreground: a new session starts
    override fun onActivityStarted(activity: Activity) {
        // The post-increment compares the old count, so only a step from 0 to 1 resets the time. A
        // second activity starting while one runs sees 1 and leaves the session alone.
        if (startedActivities++ == 0) {
            targetCacheRepository.setSessionStartTime(System.currentTimeMillis())
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
