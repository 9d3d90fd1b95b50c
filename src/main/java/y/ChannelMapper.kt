/*
 * Turns a channel read from JSON into the domain Channel. Each targeting rule becomes the matching
 * TargetRule according to its type string, and defaults fill in where quota data is absent.
 * Operator strings are mapped through toOperator, and type strings with no case of their own
 * become Other rules.
 */
package y

import app.renlera.sdk.repository.model.JsonChannel
import i.Channel
import i.DeviceType
import i.RuleOperator
import i.TargetRule

/**
 * mapValues keeps every targeting key and maps each rule list in order. Each type uses !! on the
 * value field it expects: vb for multiple; vn for delay, recurrence, session_duration and the
 * time-between-surveys capping; and vsArr for device. Country, language, screen and url take
 * vsArr, or else wrap vs alone, and throw only when both are null. A single such null throws
 * NullPointerException and fails the whole conversion. url yields a Screen rule just like screen,
 * and the three interaction types share one Interaction rule.
 */
fun JsonChannel.toChannel(): Channel {
    val targets =
        targeting
            .mapValues { (_, rules) ->
                rules.map { rule ->
                    when (rule.type) {
                        "multiple" -> TargetRule.Multiple(rule.id, rule.value.vb!!)
                        "delay" -> TargetRule.Delay(rule.id, rule.value.vn!!)
                        "recurrence" -> TargetRule.Recurrence(rule.id, rule.value.vn!!)
                        "scroll_reach_element", "scroll", "intent_leave_page" -> TargetRule.Interaction(rule.id)
                        "country" ->
                            TargetRule.Country(
                                ruleId = rule.id,
                                operator = toOperator(rule.operator),
                                values = rule.value.vsArr ?: listOf(rule.value.vs!!),
                            )

                        "language" ->
                            TargetRule.Language(
                                ruleId = rule.id,
                                operator = toOperator(rule.operator),
                                values = rule.value.vsArr ?: listOf(rule.value.vs!!),
                            )

                        "session_duration" -> TargetRule.SessionDuration(rule.id, rule.value.vn!!)
                        "capping_respondent_time_between_survey_display" ->
                            TargetRule.TimeBetweenSurveys(
                                ruleId = rule.id,
                                value = rule.value.vn!!,
                            )

                        "device" ->
                            TargetRule.Device(
                                ruleId = rule.id,
                                operator = toOperator(rule.operator),
                                values =
                                    rule.value.vsArr!!.map {
                                        // Matching is exact and case-sensitive, so "Mobile" or any
                                        // unlisted string becomes UNKNOWN instead of failing.
                                        when (it) {
                                            "mobile" -> DeviceType.MOBILE
                                            "tablet" -> DeviceType.TABLET
                                            "desktop" -> DeviceType.DESKTOP
                                            else -> DeviceType.UNKNOWN
                                        }
                                    },
                            )

                        "screen" ->
                            TargetRule.Screen(
                                ruleId = rule.id,
                                operator = toOperator(rule.operator),
                                values = rule.value.vsArr ?: listOf(rule.value.vs!!),
                            )

                        "url" ->
                            TargetRule.Screen(
                                ruleId = rule.id,
                                operator = toOperator(rule.operator),
                                values = rule.value.vsArr ?: listOf(rule.value.vs!!),
                            )

                        else ->
                            TargetRule.Other(
                                ruleId = rule.id,
                            )
                    }
                }
            }

    // A missing quota gives quotaExceeded false, expiredAt null and trackingEnabled true.
    return Channel(
        id = id,
        type = type,
        targeting = targets,
        quotaExceeded = quota?.mtuExceeded ?: false,
        expiredAt = quota?.mtuPeriodStart,
        trackingEnabled = quota?.trackingEnabled ?: true,
    )
}

/**
 * Only these four exact lowercase strings map to an operator, so null, "Equal" or "not_equal" all
 * give UNKNOWN.
 */
fun toOperator(operator: String?) =
    when (operator) {
        "not equal" -> RuleOperator.NOT_EQUAL
        "equal" -> RuleOperator.EQUAL
        "not contains" -> RuleOperator.NOT_CONTAINS
        "contains" -> RuleOperator.CONTAINS
        else -> RuleOperator.UNKNOWN
    }
