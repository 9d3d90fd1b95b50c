/*
 * Settings handed to InitController.init: channel, optional visitor, properties, fullscreen flag.
 */
package app.renlera.sdk.init.model

data class InitConfig(
    val channelId: String,
    val visitorId: String?,
    val visitorProperties: HashMap<String, Any>?,
    val isFullscreenMode: Boolean = false,
)
