/*
 * Robolectric tests of the public Renlera API against a local stub server. They cover builder
 * checks, identity, property and group posts, plugin-mode init, and surveys opened by hand or from
 * notifications. Each build points the API at the stub through the system property. The helpers
 * poll for posted bodies or started activities because the SDK works on background coroutines.
 */
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import app.renlera.sdk.Renlera
import d0.SurveyActivity
import f.RenleraException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenleraTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = RenleraServer(mapOf("c1" to """{"id":"c1","type":"mobile","targeting":{}}"""))

    private fun build(builder: Renlera.Builder): Renlera {
        // Set before build because the module reads the property when injecting.
        System.setProperty("renlera.api.url", server.url)
        return builder.withContext(app).build()
    }

    /**
     * index picks the nth body posted to that visitor path, e.g. 1 for the second groups post.
     */
    private fun posted(visitorId: String, path: String, index: Int = 0) = await { server.posted(visitorId, path).getOrNull(index) }

    private fun opened() = await { shadowOf(app).nextStartedActivity }

    @Test
    fun buildNeedsContextAndChannel() {
        assertEquals("Context should not be null", assertThrows(RenleraException::class.java) { Renlera.Builder().build() }.message)
        assertEquals("Channel should not be null", assertThrows(RenleraException::class.java) { build(Renlera.Builder()) }.message)
    }

    @Test
    fun visitorIdentityPropertiesAndGroupsReachTheServer() {
        val renlera = build(Renlera.Builder().withChannelId("c1").withIdentity("ann").withProperties(hashMapOf("plan" to "pro")))
        // The builder identity is posted with its properties as the JSON body.
        assertEquals("""{"plan":"pro"}""", posted("ann", "identity"))
        renlera.setIdentity("cid")
        renlera.setVisitorProperties(hashMapOf("city" to "Lyon"))
        renlera.assignGroup("acme", "company")
        // setIdentity without properties posts {}, and every later post goes under cid.
        assertEquals("{}", posted("cid", "identity"))
        assertEquals("""{"city":"Lyon"}""", posted("cid", "properties"))
        assertEquals("""{"name":"acme","type":"company","assigned":true}""", posted("cid", "groups"))
        renlera.unassignGroup("acme")
        assertEquals("""{"name":"acme","assigned":false}""", posted("cid", "groups", 1))
    }

    @Test
    fun pluginInitStartsLater() {
        build(Renlera.Builder().withPluginMode(true)).pluginInit("c1", "bob", null)
        // Plugin mode builds without a channel; pluginInit then supplies channel c1 and visitor
        // bob.
        assertEquals("{}", posted("bob", "identity"))
    }

    @Test
    fun surveysOpenByHandAndFromNotificationsFullScreen() {
        val renlera = build(Renlera.Builder().withChannelId("c1").withIdentity("ann").withFullScreenMode(true))
        // A null id starts nothing, so the first started activity is the one for s1.
        renlera.startSurveyFromNotification(null)
        renlera.startSurvey("s1", false, hashMapOf("order" to "7"))
        val activity = Robolectric.buildActivity(SurveyActivity::class.java, opened()).setup().get()
        // The flag shows that fullscreen mode reached the activity through the intent extra.
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("${server.url}/surveys/s1?visitor=ann&order=7", shadowOf(webView).lastLoadedUrl)
        // s1 is shown already: without multiple responses it does not open again
        renlera.startSurvey("s1", false)
        renlera.startSurveyFromNotification("s2")
        assertEquals("${server.url}/surveys/s2?visitor=ann", opened().getStringExtra(SurveyActivity.EXTRA_URL))
        // Gives a late start of the repeated s1 time to appear before checking that none happened.
        Thread.sleep(1000)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
