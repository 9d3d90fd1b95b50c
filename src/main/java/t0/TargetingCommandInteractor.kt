/*
 * Runs targeting commands one at a time on an IO scope. Refresh fetches the channel and caches it
 * together with its survey targeting. Sync fetches the server's rule states. checkRules hands off
 * to the survey checker.
 */
package t0

import b.CommandProcessor
import b.TargetingCommand
import j.CacheRepository
import j.RenleraApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import w0.TargetCacheRepository
import y.toChannel

@Singleton
class TargetingCommandInteractor
@Inject
constructor(
    private val renleraApi: RenleraApi,
    private val cacheRepository: CacheRepository,
    private val targetCacheRepository: TargetCacheRepository,
    private val surveyTargetingChecker: SurveyTargetingChecker,
) {
    val commandProcessor =
        CommandProcessor<TargetingCommand>(CoroutineScope(Dispatchers.IO)) { command ->
            when (command) {
                TargetingCommand.Refresh -> {
                    // A failed request throws here and the processor drops the command, so the
                    // previous channel and targeting stay in place.
                    val channel = renleraApi.getChannel().toChannel()
                    cacheRepository.channel = channel
                    targetCacheRepository.setSurveyTargeting(channel.targeting)
                }

                TargetingCommand.Sync -> targetCacheRepository.setRuleStates(renleraApi.getRuleStates())
            }
        }

    fun checkRules() {
        surveyTargetingChecker.checkRulesAndStartSurvey()
    }
}
