/*
 * Exposes the SDK's public entry object. The nested builder checks the context and channel. The
 * constructor hands the new instance to an initializer that fills the injected controllers,
 * registers the lifecycle callback on the Application and starts initialization from the stored
 * config. In plugin mode the config is null at build time and later arrives through pluginInit,
 * which runs the same init path. Each public API call forwards to one controller, most of them
 * with a fresh coroutine scope on the Default dispatcher. One optional logger listener receives
 * text passed to onLog.
 */
package app.renlera.sdk

import android.app.Application
import android.content.Context

import androidx.annotation.Keep

import app.renlera.sdk.init.model.InitConfig

import b0.StartController

import f.RenleraException

import h.DefaultRenleraInitializer
import h.RenleraInitializer

import java.util.HashMap

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import l.IdentityController

import l0.LifecycleCallback

import n.InitController

import y0.TrackingEventController

@Keep
class Renlera private constructor(private val appContext: Context?, private var initConfig: InitConfig?) {
    /**
     * Property initializers and init blocks run in declaration order, so this initializer exists
     * before the init block below calls it.
     */
    private val renleraInitializer: RenleraInitializer = DefaultRenleraInitializer()

    /**
     * The initializer fills these lateinit fields on this instance. Any public API method that
     * reads one before it is set throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var initController: InitController

    @Inject
    lateinit var startController: StartController

    @Inject
    lateinit var identityController: IdentityController

    @Inject
    lateinit var trackingEventController: TrackingEventController

    @Inject
    lateinit var lifecycleCallback: LifecycleCallback

    private var loggerListener: LoggerListener? = null

    init {
        // The !! throws NullPointerException on a null context. The builder never passes null, and
        // after this line the smart cast lets the next statement use appContext directly.
        renleraInitializer.initialize(appContext!!, this)

        // Registration is skipped if injection left the callback unset. The cast assumes the
        // application context is an Application.
        if (::lifecycleCallback.isInitialized) {
            (appContext.applicationContext as Application).registerActivityLifecycleCallbacks(this.lifecycleCallback)
        }

        /**
         * Init with initConfig
         */
        init()
    }

    /**
     * Should be used by plugins only
     */
    @Keep
    fun pluginInit(channelId: String, visitorId: String?, visitorProperties: HashMap<String, Any>?) {
        // Replaces any config given at build time, so a changed channel restarts initialization
        // with the new values.
        this.initConfig = InitConfig(
            channelId = channelId,
            visitorId = visitorId,
            visitorProperties = visitorProperties
        )

        init()
    }

    /**
     * Called on init (builder)
     * Or called if channel has been update for plugins
     */
    fun init() {
        // Copying the mutable property into a local value lets the null check smart-cast it.
        val initConfig = this.initConfig

        // Nothing happens in plugin mode until pluginInit sets a config, or when injection did not
        // run.
        if (initConfig != null && ::initController.isInitialized) {
            // A new scope is made on every call and is not kept or cancelled here.
            val scope = CoroutineScope(Dispatchers.Default)
            initController.init(initConfig, scope)
        }
    }

    // ------------------------------------
    // Renlera API
    // ------------------------------------

    @Keep
    fun startSurvey(surveyId: String, allowMultipleResponses: Boolean = true, hiddenFields: HashMap<String, Any>? = null) {
        val scope = CoroutineScope(Dispatchers.Default)
        // The allowMultipleResponses default is true, so repeat answers are allowed unless the
        // caller passes false.
        startController.startSurvey(
            surveyId,
            allowMultipleResponses,
            hiddenFields,
            scope,
        )
    }

    @Keep
    fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any>? = null) {
        val scope = CoroutineScope(Dispatchers.Default)
        identityController.setIdentity(
            uniqueVisitorId,
            properties,
            scope
        )
    }

    @Keep
    fun setVisitorProperties(visitorProperties: HashMap<String, Any>) {
        val scope = CoroutineScope(Dispatchers.Default)
        identityController.setVisitorProperties(
            visitorProperties,
            scope
        )
    }

    @Keep
    fun assignGroup(name: String, type: String? = null, properties: HashMap<String, Any>? = null) {
        val scope = CoroutineScope(Dispatchers.Default)
        trackingEventController.assignGroup(
            name,
            type,
            properties,
            scope,
        )
    }

    @Keep
    fun unassignGroup(name: String, type: String? = null) {
        val scope = CoroutineScope(Dispatchers.Default)
        trackingEventController.unassignGroup(
            name,
            type,
            scope,
        )
    }

    @Keep
    fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        // Events are tagged "track" here and "screen" in trackScreen. No scope is passed for
        // either.
        trackingEventController.sendTrackingEvent(name, "track", trackingEventProperties)
    }

    @Keep
    fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        trackingEventController.sendTrackingEvent(name, "screen", trackingEventProperties)
    }

    @Keep
    fun startSurveyFromNotification(surveyId: String?) {
        // A null id from the notification is ignored silently.
        surveyId?.let { id ->
            val scope = CoroutineScope(Dispatchers.Default)
            startController.startSurveyFromNotification(
                id,
                scope
            )
        }
    }

    // ------------------------------------
    // Builder
    // ------------------------------------

    @Keep
    data class Builder(
        var appContext: Context? = null,
        var channelId: String? = null,
        var visitorId: String? = null,
        var visitorProperties: HashMap<String, Any>? = null,
        var isPluginMode: Boolean = false,
        var isFullscreenMode: Boolean = false
    ) {
        @Keep
        fun withContext(context: Context) = apply { this.appContext = context }

        @Keep
        fun withChannelId(channelId: String?) = apply { this.channelId = channelId }

        @Keep
        fun withIdentity(identity: String) = apply { this.visitorId = identity }

        @Keep
        fun withProperties(properties: HashMap<String, Any>) = apply { this.visitorProperties = properties }

        @Keep
        fun withPluginMode(isPluginMode: Boolean) = apply { this.isPluginMode = isPluginMode }

        @Keep
        fun withFullScreenMode(isFullscreenMode: Boolean) = apply { this.isFullscreenMode = isFullscreenMode }

        @Keep
        @Throws(RenleraException::class)
        fun build() : Renlera {
            // The context is checked first, so a missing context is reported even in plugin mode.
            val context = this.appContext ?: throw RenleraException("Context should not be null")

            // In plugin mode the configuration is supplied later through pluginInit
            if (this.isPluginMode) {
                // Plugin mode skips the channel check, so a builder with only a context succeeds
                // here.
                return Renlera(context, null)
            }

            val channel = this.channelId ?: throw RenleraException("Channel should not be null")

            // Only this path stores isFullscreenMode in the config.
            return Renlera(context, InitConfig(
                channelId = channel,
                visitorId = visitorId,
                visitorProperties = visitorProperties,
                isFullscreenMode = isFullscreenMode
            ))
        }
    }

    fun onLog(logText: String) {
        // Without a registered listener the log text is dropped.
        loggerListener?.onLog(logText)
    }

    fun getContext(): Context? {
        return appContext
    }

    fun registerListener(loggerListener: LoggerListener) {
        // Only one listener is held. A new registration replaces the previous one.
        this.loggerListener = loggerListener
    }

    @Keep
    interface LoggerListener {
        fun onLog(logText: String)
    }
}
