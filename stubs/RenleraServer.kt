// Stand-in for the Renlera API server: serves the channels it is given, keeps what each visitor posts,
// and decides each `event` rule: true once the visitor has posted an event of that name
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RenleraServer(private val channels: Map<String, String>) {
    private val posts = ConcurrentHashMap<String, MutableList<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            // /channels/{channelId}[/visitors/{visitorId}/{path}]
            val parts = exchange.requestURI.path.split("/")
            val channel = channels[parts[2]]
            val body =
                when {
                    channel == null -> null
                    exchange.requestMethod == "POST" -> "{}".also { posted(parts[4], parts[5]).add(exchange.requestBody.reader().readText()) }
                    parts.size == 3 -> channel
                    else -> ruleStates(channel, parts[4])
                }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { it.write(body ?: byteArrayOf()) }
        }
    }

    fun posted(visitorId: String, path: String): MutableList<String> = posts.getOrPut("$visitorId/$path") { CopyOnWriteArrayList() }

    private fun ruleStates(channel: String, visitorId: String): String {
        val sent = posted(visitorId, "events").flatMap { JsonParser.parseString(it).asJsonArray }.map { it.asJsonObject["name"].asString }
        val targeting = JsonParser.parseString(channel).asJsonObject["targeting"].asJsonObject.asMap()
        val states =
            targeting.mapValues { (_, rules) ->
                rules.asJsonArray.map { it.asJsonObject }.filter { it["type"].asString == "event" }.associate { it["id"].asString to (it["value"].asJsonObject["vs"].asString in sent) }
            }
        return Gson().toJson(mapOf("ruleStates" to states))
    }
}
