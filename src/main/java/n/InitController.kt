/*
 * Starts the SDK for a channel. It stores the config, starts the delay and session clocks at the
 * same instant, posts the identity, queues a channel Refresh and starts the targeting scheduler.
 */
package n

import app.renlera.sdk.init.model.InitConfig
import b.TargetingCommand
import j.CacheRepository
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import l.IdentityController
import t0.TargetingCommandInteractor
import w0.TargetCacheRepository
import x0.TargetingScheduler

class InitController
@Inject
constructor(
    internal val cacheRepository: CacheRepository,
    internal val targetCacheRepository: TargetCacheRepository,
    private val identityController: IdentityController,
    internal val targetingCommandInteractor: TargetingCommandInteractor,
    private val targetingScheduler: TargetingScheduler,
) {
    fun init(config: InitConfig, scope: CoroutineScope) {
        // Must come first: RenleraApi builds every request path from initConfig.channelId.
        cacheRepository.initConfig = config
        val now = System.currentTimeMillis()
        targetCacheRepository.setDelayStartTime(now)
        targetCacheRepository.setSessionStartTime(now)
        // With no visitorId in the config, the cache's random UUID is posted as the identity.
        identityController.setIdentity(config.visitorId ?: cacheRepository.visitorId, config.visitorProperties, scope)
        targetingCommandInteractor.commandProcessor.send(TargetingCommand.Refresh)
        targetingScheduler.start()
    }
}
