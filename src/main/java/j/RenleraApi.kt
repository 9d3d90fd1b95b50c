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

    fun getChannel(): JsonChannel = gson.fromJson(request("GET", channelPath(), null), JsonChannel::class.java)

    fun getRuleStates(): JsonRuleStates = gson.fromJson(request("GET", "${visitorPath()}/rule-states", null), JsonRuleStates::class.java)

    fun postIdentity(properties: Map<String, Any>?) = post("identity", properties ?: emptyMap<String, Any>())

    fun postProperties(properties: Map<String, Any>) = post("properties", properties)

    fun postGroup(name: String, type: String?, properties: Map<String, Any>?, assigned: Boolean) =
        post("groups", mapOf("name" to name, "type" to type, "properties" to properties, "assigned" to assigned))

    fun postEvents(events: List<Map<String, Any?>>) = post("events", events)

    private fun channelPath() = "/channels/${cacheRepository.getInitConfig()!!.channelId}"

    private fun visitorPath() = "${channelPath()}/visitors/${cacheRepository.getVisitorId()}"

    // Posts are not retried: a failure (no config yet, server unreachable) is returned, not thrown
    private fun post(path: String, body: Any) = runCatching { request("POST", "${visitorPath()}/$path", body) }

    private fun request(method: String, path: String, body: Any?): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        }
        // Throws for an error status
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
