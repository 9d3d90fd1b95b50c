/*
 * Sets the visitor identity locally at once, then posts it, or visitor properties, on the caller's
 * scope.
 */
package l

import j.CacheRepository
import j.RenleraApi
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IdentityController
@Inject
constructor(
    private val renleraApi: RenleraApi,
    private val cacheRepository: CacheRepository,
) {
    fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any>?, scope: CoroutineScope) {
        // Set before launching, so every later request uses the new id even before the identity
        // post completes.
        cacheRepository.visitorId = uniqueVisitorId
        scope.launch { renleraApi.postIdentity(uniqueVisitorId, properties) }
    }

    fun setVisitorProperties(visitorProperties: HashMap<String, Any>, scope: CoroutineScope) {
        scope.launch { renleraApi.postProperties(visitorProperties) }
    }
}
