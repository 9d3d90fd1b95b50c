package app.renlera.sdk.init.model

import java.util.HashMap

data class InitConfig(
    val channelId: String,
    val visitorId: String?,
    val visitorProperties: HashMap<String, Any>?,
    val isFullscreenMode: Boolean = false,
)
