/*
 * Decides which cached surveys should start, and launches them in one batch. Each survey that is
 * not yet activated has its local rules sent by type to a matching interactor. These checks are
 * fed from the cached screen, delay, session and last-display values. State-dependent rules are
 * judged separately, against the stored per-survey rule states. Surveys that pass both stages go
 * to a start interactor fetched from its provider, and the data store is then told a check has
 * finished, unless the cache asked for the whole pass to be skipped.
 */
package t0

import d.Logger
import d0.StartSurveyCommandInteractor
import i.TargetRule
import i.isStateDependent
import j.CacheRepository
import j.DataStoreRepository
import javax.inject.Inject
import javax.inject.Provider
import u0.CountryTargetRuleInteractor
import u0.DelayTargetRuleInteractor
import u0.DeviceTargetRuleInteractor
import u0.LanguageTargetRuleInteractor
import u0.MultipleTargetRuleInteractor
import u0.ScreenTargetRuleInteractor
import u0.SessionDurationTargetRuleInteractor
import u0.TimeBetweenSurveyTargetRuleInteractor
import v0.TargetRuleResult
import w0.TargetCacheRepository

class SurveyTargetingChecker
@Inject
constructor(
    private val targetCacheRepository: TargetCacheRepository,
    private val cacheRepository: CacheRepository,
    private val startSurveyCommandInteractorProvider: Provider<StartSurveyCommandInteractor>,
    private val multipleTargetRuleInteractor: MultipleTargetRuleInteractor,
    private val deviceTargetRuleInteractor: DeviceTargetRuleInteractor,
    private val screenTargetRuleInteractor: ScreenTargetRuleInteractor,
    private val delayTargetRuleInteractor: DelayTargetRuleInteractor,
    private val sessionDurationTargetRuleInteractor: SessionDurationTargetRuleInteractor,
    private val countryTargetRuleInteractor: CountryTargetRuleInteractor,
    private val languageTargetRuleInteractor: LanguageTargetRuleInteractor,
    private val timeBetweenSurveyTargetRuleInteractor: TimeBetweenSurveyTargetRuleInteractor,
    private val dataStoreRepository: DataStoreRepository,
    private val renleraLog: Logger,
) {
    fun checkRulesAndStartSurvey() {
        // Returning here means a skipped pass never reaches onRulesChecked at the end.
        if (cacheRepository.shouldSkipTargeting()) {
            return
        }

        val surveys = targetCacheRepository.getSurveyTargeting()
        val ruleStates = targetCacheRepository.getRuleStates()
        val triggeredSurveys = mutableListOf<String>()
        val activatedSurveyIds = cacheRepository.getActivatedSurveyIds()

        // Surveys whose id is already activated are dropped before any rule is evaluated, so no
        // interactor runs for them.
        val filteredSurveys = surveys.filterNot { (surveyId, _) -> surveyId in activatedSurveyIds }

        filteredSurveys.forEach { (surveyId, rules) ->
            val targetingRules = rules.filterNot { it.isStateDependent() }
            // all stops at the first rule that fails and returns true for an empty list, so a
            // survey with only state-dependent rules passes this stage. Other, Interaction and
            // Recurrence rules that reach this point always yield NOT_MATCHED and block the
            // survey.
            val allRulesPass =
                targetingRules.all { rule ->
                    val targetResult =
                        when (rule) {
                            is TargetRule.Device -> deviceTargetRuleInteractor.check(rule, null)
                            is TargetRule.Other -> TargetRuleResult.NOT_MATCHED
                            is TargetRule.Screen -> screenTargetRuleInteractor.check(rule, targetCacheRepository.getCurrentScreen())
                            is TargetRule.Interaction -> TargetRuleResult.NOT_MATCHED // Interaction rules have no local check
                            is TargetRule.Multiple -> multipleTargetRuleInteractor.check(rule, null)
                            is TargetRule.Delay -> delayTargetRuleInteractor.check(rule, targetCacheRepository.getDelayStartTime())
                            is TargetRule.Recurrence -> TargetRuleResult.NOT_MATCHED
                            is TargetRule.SessionDuration ->
                                sessionDurationTargetRuleInteractor.check(
                                    rule,
                                    targetCacheRepository.getSessionStartTime(),
                                )

                            is TargetRule.Country -> countryTargetRuleInteractor.check(rule, null)
                            is TargetRule.Language -> languageTargetRuleInteractor.check(rule, null)
                            is TargetRule.TimeBetweenSurveys ->
                                timeBetweenSurveyTargetRuleInteractor.check(
                                    rule,
                                    dataStoreRepository.getLastSurveyDisplayTime(),
                                )
                        }

                    // Any result other than NOT_MATCHED counts as a pass.
                    targetResult != TargetRuleResult.NOT_MATCHED
                }

            if (allRulesPass) {
                val stateDependentRules = rules.filter { it.isStateDependent() }
                // Without stored states only surveys free of state-dependent rules start;
                // with stored states a rule stored as false, or a state-dependent one not stored, blocks the survey
                val shouldTrigger =
                    if (ruleStates?.ruleStates.isNullOrEmpty()) {
                        // Example: a survey whose rules are all local passes here, while one with
                        // any state-dependent rule waits until states have been stored.
                        stateDependentRules.isEmpty()
                    } else {
                        // Example: take rules a (state-dependent, stored true) and b
                        // (state-dependent, absent from the survey's map). They give true and
                        // false, so the survey is blocked. A local rule absent from the map
                        // defaults to true.
                        rules.none { rule ->
                            (ruleStates?.ruleStates?.get(surveyId)?.get(rule.ruleId) ?: !rule.isStateDependent()) == false
                        }
                    }
                if (shouldTrigger) {
                    triggeredSurveys.add(surveyId)
                }
            }
        }
        renleraLog.log("CHECK", "check rules")

        // All triggered ids go to one start call, and the interactor is obtained from the provider
        // only when something is to be started.
        if (triggeredSurveys.isNotEmpty()) {
            startSurveyCommandInteractorProvider
                .get()
                .start(
                    surveys = triggeredSurveys,
                    isPreview = false,
                    null,
                )
        }

        // Reached on every pass that was not skipped, whether or not a survey was started.
        dataStoreRepository.onRulesChecked()
    }
}
