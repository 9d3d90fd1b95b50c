/*
 * Models every kind of targeting rule as a sealed subclass keyed by ruleId, so an exhaustive when
 * must cover each kind. Listed-value kinds carry an operator for the match helper in u0. Threshold
 * kinds carry a number or flag. isStateDependent selects the kinds whose outcome comes from server
 * rule states, not from a local check.
 */
package i

sealed class TargetRule {
    abstract val ruleId: String

    data class Device(override val ruleId: String, val operator: RuleOperator, val values: List<DeviceType>) : TargetRule()
    data class Screen(override val ruleId: String, val operator: RuleOperator, val values: List<String>) : TargetRule()
    data class Country(override val ruleId: String, val operator: RuleOperator, val values: List<String>) : TargetRule()
    data class Language(override val ruleId: String, val operator: RuleOperator, val values: List<String>) : TargetRule()
    data class Multiple(override val ruleId: String, val value: Boolean) : TargetRule()
    /**
     * In u0, Delay, SessionDuration and TimeBetweenSurveys values are compared with elapsed whole
     * seconds.
     */
    data class Delay(override val ruleId: String, val value: Long) : TargetRule()
    data class Recurrence(override val ruleId: String, val value: Long) : TargetRule()
    data class SessionDuration(override val ruleId: String, val value: Long) : TargetRule()
    data class TimeBetweenSurveys(override val ruleId: String, val value: Long) : TargetRule()
    data class Interaction(override val ruleId: String) : TargetRule()
    data class Other(override val ruleId: String) : TargetRule()
}

// The server decides these rules: their states come with TargetingCommand.Sync
fun TargetRule.isStateDependent() = this is TargetRule.Other || this is TargetRule.Interaction || this is TargetRule.Recurrence
