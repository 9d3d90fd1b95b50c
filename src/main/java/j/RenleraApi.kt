/*
 * Small JSON-over-HTTP client. It GETs the channel and the visitor's rule states, and POSTs
 * identity, properties, groups and events under /channels/{channelId}/visitors/{visitorId}/, with
 * bodies encoded by Gson. Reads throw on failure; posts return a Result instead.
 */
package j

import app.renlera.sdk.repository.model.JsonChannel
import app.renlera.sdk.repository.model.JsonRuleStates
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class RenleraApi
@Inject
constructor(
    @Named("ApiBaseUrl") private val baseUrl: String,
    private val cacheRepository: CacheRepository,
) {
    private val gson = Gson()

    fun getChannel(): JsonChannel = gson.fromJson(request(channelPath(), null), JsonChannel::class.java)

    fun getRuleStates(): JsonRuleStates = gson.fromJson(request("${visitorPath(cacheRepository.visitorId)}/rule-states", null), JsonRuleStates::class.java)

    // A null property map still posts {} so the identity reaches the server.
    fun postIdentity(visitorId: String, properties: Map<String, Any>?) = post("identity", properties ?: emptyMap<String, Any>(), visitorId)

    fun postProperties(properties: Map<String, Any>) = post("properties", properties)

    // Gson leaves out null map values by default, so an unassign body holds only name, type if
    // set, and assigned.
    fun postGroup(name: String, type: String?, properties: Map<String, Any>?, assigned: Boolean) =
        post("groups", mapOf("name" to name, "type" to type, "properties" to properties, "assigned" to assigned))

    fun postEvents(events: List<Map<String, Any?>>) = post("events", events)

    // Needs init to have stored the config first; before that !! throws, and post turns that into
    // a failed Result.
    private fun channelPath() = "/channels/${cacheRepository.initConfig!!.channelId}"

    private fun visitorPath(visitorId: String) = "${channelPath()}/visitors/$visitorId"

    // A failed post (no channel yet, server unreachable) is returned, not thrown
    private fun post(path: String, body: Any, visitorId: String = cacheRepository.visitorId) =
        runCatching { request("${visitorPath(visitorId)}/$path", body) }

    // GET without a body, POST with one; throws for an error status
    private fun request(path: String, body: Any?): String {
        // Example: base URL plus /channels/c1/visitors/ann/identity.
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        }
        // Reading inputStream performs the request; for an HTTP error status it throws
        // IOException.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
