/*
 * Outcome of a single targeting rule check.
 */
package v0

enum class TargetRuleResult { MATCHED, NOT_MATCHED }
