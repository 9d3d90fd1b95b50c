/*
 * Opens a survey in SurveyActivity. Unless it is a preview, it first records the survey as
 * activated and stores the display time. It then builds the survey URL for the current visitor,
 * adds hidden fields as query parameters, and passes the init config's fullscreen setting.
 */
package d0

import android.content.Context
import android.content.Intent
import android.net.Uri
import j.CacheRepository
import j.DataStoreRepository
import javax.inject.Inject
import javax.inject.Named

class StartSurveyCommandInteractor
@Inject
constructor(
    private val context: Context,
    private val cacheRepository: CacheRepository,
    private val dataStoreRepository: DataStoreRepository,
    @Named("ApiBaseUrl") private val baseUrl: String,
) {
    fun start(surveys: List<String>, isPreview: Boolean, hiddenFields: HashMap<String, Any>?) {
        // Only the first id is used; an empty list makes first() throw NoSuchElementException.
        val surveyId = surveys.first()
        if (!isPreview) {
            cacheRepository.addActivatedSurveyId(surveyId)
            // The time stays in memory until DataStoreRepository.onRulesChecked writes it out.
            dataStoreRepository.setLastSurveyDisplayTime(System.currentTimeMillis())
        }
        val url = Uri.parse("$baseUrl/surveys/$surveyId").buildUpon().appendQueryParameter("visitor", cacheRepository.visitorId)
        hiddenFields?.forEach { (key, value) -> url.appendQueryParameter(key, value.toString()) }
        context.startActivity(
            Intent(context, SurveyActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SurveyActivity.EXTRA_URL, url.toString())
                .putExtra(SurveyActivity.EXTRA_FULLSCREEN, cacheRepository.initConfig?.isFullscreenMode == true),
        )
    }
}
