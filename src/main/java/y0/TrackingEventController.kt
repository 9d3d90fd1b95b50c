/*
 * Posts group assignments at once on the caller's scope, and queues tracking events to be sent
 * later in a batch. A screen event also records the current screen for targeting.
 */
package y0

import j.CacheRepository
import j.RenleraApi
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import w0.TargetCacheRepository

class TrackingEventController
@Inject
constructor(
    private val renleraApi: RenleraApi,
    private val cacheRepository: CacheRepository,
    private val targetCacheRepository: TargetCacheRepository,
) {
    fun assignGroup(name: String, type: String?, properties: HashMap<String, Any>?, scope: CoroutineScope) {
        scope.launch { renleraApi.postGroup(name, type, properties, assigned = true) }
    }

    fun unassignGroup(name: String, type: String?, scope: CoroutineScope) {
        // Null properties are left out of the JSON body by Gson.
        scope.launch { renleraApi.postGroup(name, type, null, assigned = false) }
    }

    fun sendTrackingEvent(name: String, type: String, properties: HashMap<String, Any>?) {
        if (type == "screen") {
            targetCacheRepository.setCurrentScreen(name)
        }
        // Events are queued while no channel has been fetched yet; only an explicit
        // trackingEnabled false drops them.
        if (cacheRepository.channel?.trackingEnabled != false) {
            cacheRepository.addTrackingEvent(mapOf("name" to name, "type" to type, "properties" to properties))
        }
    }
}
