/*
 * In-memory store for targeting inputs: survey rules from Refresh, server rule states from Sync,
 * the last tracked screen, and the delay and session start times. The interval getters return
 * fixed numbers.
 */
package w0

import app.renlera.sdk.repository.model.JsonRuleStates
import i.TargetRule
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TargetCacheRepository
@Inject
constructor() {
    private var surveyTargeting: Map<String, List<TargetRule>> = emptyMap()
    private var ruleStates: JsonRuleStates? = null
    private var currentScreen: String? = null
    // Both stay 0 until InitController.init or a foreground start sets them. Measured from 0,
    // delay and session rules would pass at once.
    private var delayStartTime = 0L
    private var sessionStartTime = 0L

    fun getSurveyTargeting() = surveyTargeting

    fun setSurveyTargeting(surveyTargeting: Map<String, List<TargetRule>>) {
        this.surveyTargeting = surveyTargeting
    }

    fun getRuleStates() = ruleStates

    fun setRuleStates(ruleStates: JsonRuleStates) {
        this.ruleStates = ruleStates
    }

    fun getCurrentScreen() = currentScreen

    fun setCurrentScreen(currentScreen: String) {
        this.currentScreen = currentScreen
    }

    fun getDelayStartTime() = delayStartTime

    fun setDelayStartTime(delayStartTime: Long) {
        this.delayStartTime = delayStartTime
    }

    fun getSessionStartTime() = sessionStartTime

    fun setSessionStartTime(sessionStartTime: Long) {
        this.sessionStartTime = sessionStartTime
    }

    fun getRefreshInterval() = 15L

    fun getSendInterval() = 30L

    fun getSyncInterval() = 30L
}
