/*
 * Drives the survey checker directly through the plugin-mode instance's InitController. Each check
 * sets the channel, targeting and rule states by hand, then reads which survey opened. A second
 * test checks operator matching on the screen rule.
 */
import android.app.Activity
import app.renlera.sdk.Renlera
import app.renlera.sdk.repository.model.JsonRuleStates
import d0.SurveyActivity
import i.Channel
import i.RuleOperator
import i.TargetRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import u0.ScreenTargetRuleInteractor
import v0.TargetRuleResult.MATCHED
import v0.TargetRuleResult.NOT_MATCHED

@RunWith(RobolectricTestRunner::class)
class TargetRulesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * Plugin mode lets build succeed without a channel id.
     */
    private val initController = Renlera.Builder().withContext(activity).withPluginMode(true).build().initController

    private fun check(quotaExceeded: Boolean = false, ruleStates: Map<String, Map<String, Boolean>>? = null): String? {
        // s0's Multiple rule is false. s1 needs no delay and 60 s since the last survey. s2 has
        // only a server-decided rule.
        val targeting = mapOf("s0" to listOf(TargetRule.Multiple("m", false)), "s1" to listOf(TargetRule.Delay("d", 0), TargetRule.TimeBetweenSurveys("t", 60)), "s2" to listOf(TargetRule.Other("o")))
        initController.cacheRepository.channel = Channel("c", "mobile", targeting, quotaExceeded, null, true)
        initController.targetCacheRepository.setSurveyTargeting(targeting)
        ruleStates?.let { initController.targetCacheRepository.setRuleStates(JsonRuleStates(it)) }
        initController.targetingCommandInteractor.checkRules()
        // Reduces the started URL to its survey id, e.g. .../surveys/s1?visitor=x gives s1; gives
        // null when nothing started.
        return shadowOf(activity).nextStartedActivity?.getStringExtra(SurveyActivity.EXTRA_URL)?.substringBefore("?")?.substringAfterLast("/")
    }

    @Test
    fun checkerStartsTheFirstSurveyWhoseRulesAndStatesPass() {
        // An exceeded quota skips targeting entirely.
        assertNull(check(quotaExceeded = true))
        assertEquals("s1", check())
        // s1 is activated now, and s2 has a rule only the server decides, with no state stored yet
        assertNull(check())
        // States for s1 only leave s2 without a state for o, so nothing opens.
        assertNull(check(ruleStates = mapOf("s1" to mapOf("d" to true))))
        assertNull(check(ruleStates = mapOf("s2" to mapOf("o" to false))))
        assertEquals("s2", check(ruleStates = mapOf("s2" to mapOf("o" to true))))
    }

    @Test
    fun operatorsCompareTheValueWithTheRuleValues() {
        fun check(operator: RuleOperator, screen: String?) = ScreenTargetRuleInteractor().check(TargetRule.Screen("r", operator, listOf("cart")), screen)
        // "my-cart" is not equal to "cart" but contains it. null contains nothing. UNKNOWN fails
        // even on an exact value.
        val results = listOf(check(RuleOperator.NOT_EQUAL, "my-cart"), check(RuleOperator.CONTAINS, "my-cart"), check(RuleOperator.CONTAINS, null), check(RuleOperator.NOT_CONTAINS, "my-cart"), check(RuleOperator.UNKNOWN, "cart"))
        assertEquals(listOf(MATCHED, MATCHED, NOT_MATCHED, NOT_MATCHED, NOT_MATCHED), results)
    }
}
