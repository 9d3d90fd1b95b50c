/*
 * Checks one targeting rule each against a value. A null value falls back to the device, the
 * locale or the rule's own value. List rules go through the shared match helper. Time rules
 * compare whole seconds elapsed since a start time with the rule's threshold.
 */
package u0

import android.content.Context
import i.DeviceType
import i.RuleOperator
import i.TargetRule
import java.util.Locale
import javax.inject.Inject
import v0.TargetRuleResult

class DeviceTargetRuleInteractor
@Inject
constructor(
    private val context: Context,
) {
    fun check(rule: TargetRule.Device, deviceType: DeviceType?): TargetRuleResult {
        // smallestScreenWidthDp 600 or more gives TABLET, e.g. 720 gives TABLET and 411 gives
        // MOBILE; DESKTOP is never derived here.
        val device = deviceType ?: if (context.resources.configuration.smallestScreenWidthDp >= 600) DeviceType.TABLET else DeviceType.MOBILE
        return match(rule.operator, rule.values, device)
    }
}

class ScreenTargetRuleInteractor
@Inject
constructor() {
    fun check(rule: TargetRule.Screen, screen: String?) = match(rule.operator, rule.values, screen)
}

class CountryTargetRuleInteractor
@Inject
constructor() {
    fun check(rule: TargetRule.Country, country: String?) = match(rule.operator, rule.values, country ?: Locale.getDefault().country)
}

class LanguageTargetRuleInteractor
@Inject
constructor() {
    fun check(rule: TargetRule.Language, language: String?) = match(rule.operator, rule.values, language ?: Locale.getDefault().language)
}

class MultipleTargetRuleInteractor
@Inject
constructor() {
    fun check(rule: TargetRule.Multiple, multiple: Boolean?) = result(multiple ?: rule.value)
}

class DelayTargetRuleInteractor
@Inject
constructor() {
    fun check(rule: TargetRule.Delay, startTime: Long) = result(secondsSince(startTime) >= rule.value)
}

class SessionDurationTargetRuleInteractor
@Inject
constructor() {
    fun check(rule: TargetRule.SessionDuration, sessionStartTime: Long) = result(secondsSince(sessionStartTime) >= rule.value)
}

class TimeBetweenSurveyTargetRuleInteractor
@Inject
constructor() {
    fun check(rule: TargetRule.TimeBetweenSurveys, lastSurveyDisplayTime: Long?) =
        result(lastSurveyDisplayTime == null || secondsSince(lastSurveyDisplayTime) >= rule.value)
}

/**
 * Integer division truncates: 59 999 ms gives 59 s.
 */
private fun secondsSince(time: Long) = (System.currentTimeMillis() - time) / 1000

private fun result(matched: Boolean) = if (matched) TargetRuleResult.MATCHED else TargetRuleResult.NOT_MATCHED

private fun <T> match(operator: RuleOperator, values: List<T>, value: T?): TargetRuleResult {
    // Substring test on each rule value's toString: "my-cart" contains "cart". A null value
    // contains nothing, so NOT_CONTAINS passes for null.
    val contains = value != null && values.any { value.toString().contains(it.toString()) }
    return result(
        when (operator) {
            // EQUAL needs an exact element, so "my-cart" does not equal ["cart"]. A null value is
            // in no list of non-null values, so NOT_EQUAL passes for null.
            RuleOperator.EQUAL -> value in values
            RuleOperator.NOT_EQUAL -> value !in values
            RuleOperator.CONTAINS -> contains
            RuleOperator.NOT_CONTAINS -> !contains
            RuleOperator.UNKNOWN -> false
        },
    )
}
