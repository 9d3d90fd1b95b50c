/*
 * Channel as the SDK holds it: survey rules by id, quota and tracking flags, plus rule enums.
 */
package i

data class Channel(
    val id: String,
    val type: String,
    val targeting: Map<String, List<TargetRule>>,
    val quotaExceeded: Boolean,
    val expiredAt: String?,
    val trackingEnabled: Boolean,
)

enum class DeviceType { MOBILE, TABLET, DESKTOP, UNKNOWN }

enum class RuleOperator { EQUAL, NOT_EQUAL, CONTAINS, NOT_CONTAINS, UNKNOWN }
