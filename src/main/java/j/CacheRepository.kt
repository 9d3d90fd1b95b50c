/*
 * In-memory state shared by the controllers for the process lifetime: the init config, the visitor
 * id, the fetched channel, queued tracking events and surveys already started. The visitor id is a
 * random UUID until an identity is set.
 */
package j

import app.renlera.sdk.init.model.InitConfig
import i.Channel
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CacheRepository
@Inject
constructor() {
    var initConfig: InitConfig? = null
    var visitorId = UUID.randomUUID().toString()
    var channel: Channel? = null
    private val trackingEvents = mutableListOf<Map<String, Any?>>()
    private val activatedSurveyIds = mutableSetOf<String>()

    // Returns a copy, so a sender can later remove exactly the events it posted.
    fun getTrackingEvents() = synchronized(trackingEvents) { trackingEvents.toList() }

    fun addTrackingEvent(event: Map<String, Any?>) = synchronized(trackingEvents) { trackingEvents.add(event) }

    fun removeTrackingEvents(events: List<Map<String, Any?>>) = synchronized(trackingEvents) { trackingEvents.removeAll(events) }

    fun getActivatedSurveyIds(): Set<String> = activatedSurveyIds

    fun addActivatedSurveyId(surveyId: String) = activatedSurveyIds.add(surveyId)

    // With no channel fetched yet, targeting is skipped, just as when the quota is exceeded.
    fun shouldSkipTargeting() = channel?.quotaExceeded ?: true
}
