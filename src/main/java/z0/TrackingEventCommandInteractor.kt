/*
 * On each Send, posts all queued events in one request and removes exactly those on success.
 * Events added meanwhile stay for the next Send, and on failure every event stays queued.
 */
package z0

import b.CommandProcessor
import b.TrackingEventCommand
import j.CacheRepository
import j.RenleraApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@Singleton
class TrackingEventCommandInteractor
@Inject
constructor(
    private val renleraApi: RenleraApi,
    private val cacheRepository: CacheRepository,
) {
    val commandProcessor =
        CommandProcessor<TrackingEventCommand>(CoroutineScope(Dispatchers.IO)) {
            val events = cacheRepository.getTrackingEvents()
            if (events.isNotEmpty()) {
                renleraApi.postEvents(events).onSuccess { cacheRepository.removeTrackingEvents(events) }
            }
        }
}
