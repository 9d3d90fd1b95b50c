/*
 * Gson shapes of the server's channel and rule-state replies. A channel maps survey ids to rule
 * lists. A rule's value carries optional boolean, number, string and string-list fields: in the
 * tests a delay rule sends {"vn":0} and a device rule sends {"vsArr":[...]}.
 */
package app.renlera.sdk.repository.model

data class JsonChannel(val id: String, val type: String, val targeting: Map<String, List<JsonRule>>, val quota: JsonQuota?)

data class JsonRule(val id: String, val type: String, val operator: String?, val value: JsonRuleValue)

data class JsonRuleValue(val vb: Boolean?, val vn: Long?, val vs: String?, val vsArr: List<String>?)

data class JsonQuota(val mtuExceeded: Boolean?, val mtuPeriodStart: String?, val trackingEnabled: Boolean?)

// Survey id -> rule id -> state, as the server decides them
data class JsonRuleStates(val ruleStates: Map<String, Map<String, Boolean>>?)
