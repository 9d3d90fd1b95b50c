/*
 * End-to-end run against the stub server. A channel with four surveys is fetched and the scheduler
 * opens the one whose rules pass. Tracking a screen and an event then lets a later survey pass,
 * and the queued events reach the server in one batch.
 */
import app.renlera.sdk.Renlera
import d0.SurveyActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The targeting scheduler runs once per process: one Renlera, one test
@RunWith(RobolectricTestRunner::class)
class TargetingTest {
    @Test
    fun surveysOpenWhenTheirRulesPassAndTrackingReachesTheServer() {
        val app = RuntimeEnvironment.getApplication()
        // s1 passes at once on Robolectric's phone-sized default device. s2 needs language xx,
        // which the default locale lacks. s3's event rule is decided by the server from posted
        // events. s4 needs the checkout screen.
        val rules =
            """"s1":[{"id":"r1","type":"delay","value":{"vn":0}},{"id":"r2","type":"device","operator":"equal","value":{"vsArr":["mobile"]}}],
            "s2":[{"id":"r3","type":"language","operator":"equal","value":{"vs":"xx"}}],
            "s3":[{"id":"r4","type":"event","value":{"vs":"bought"}}],
            "s4":[{"id":"r5","type":"screen","operator":"equal","value":{"vs":"checkout"}}]"""
        val server = RenleraServer(mapOf("c2" to """{"id":"c2","type":"mobile","targeting":{$rules}}"""))
        System.setProperty("renlera.api.url", server.url)
        val renlera = Renlera.Builder().withContext(app).withChannelId("c2").withIdentity("eve").build()
        val logs = CopyOnWriteArrayList<String>()
        renlera.registerListener(object : Renlera.LoggerListener { override fun onLog(logText: String) { logs.add(logText) } })
        fun opened() = await { shadowOf(app).nextStartedActivity }.getStringExtra(SurveyActivity.EXTRA_URL)

        assertEquals("${server.url}/surveys/s1?visitor=eve", opened())
        assertEquals("CHECK: check rules", await { logs.firstOrNull() })
        renlera.trackScreen("checkout")
        renlera.trackEvent("bought")
        // s1 does not open again, s2 and s3 do not pass: s4 is next, on its screen
        assertEquals("${server.url}/surveys/s4?visitor=eve", opened())
        // Waits longer because events go out on a later Send command, not at tracking time.
        val events = await(40) { server.posted("eve", "events").firstOrNull() }
        // Null properties are left out by Gson; trackEvent gives type track.
        assertEquals("""[{"name":"checkout","type":"screen"},{"name":"bought","type":"track"}]""", events)
    }
}
