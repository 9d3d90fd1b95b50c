/*
 * Keeps the last survey display time in memory, loaded from SharedPreferences when the object is
 * created. It writes the time back only when onRulesChecked is called.
 */
package j

import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton

private const val LAST_SURVEY_DISPLAY_TIME = "last_survey_display_time"

@Singleton
class DataStoreRepository
@Inject
constructor(
    context: Context,
) {
    private val preferences = context.getSharedPreferences("renlera", Context.MODE_PRIVATE)
    // A stored 0, or no stored value, reads as null, meaning no survey has been shown yet.
    private var lastSurveyDisplayTime = preferences.getLong(LAST_SURVEY_DISPLAY_TIME, 0L).takeIf { it > 0L }

    fun getLastSurveyDisplayTime() = lastSurveyDisplayTime

    fun setLastSurveyDisplayTime(time: Long) {
        lastSurveyDisplayTime = time
    }

    fun onRulesChecked() {
        lastSurveyDisplayTime?.let { preferences.edit().putLong(LAST_SURVEY_DISPLAY_TIME, it).apply() }
    }
}
