/*
 * Starts surveys on the caller's coroutine scope. A survey started by hand opens once per process
 * unless multiple responses are allowed. A notification start skips that check.
 */
package b0

import d0.StartSurveyCommandInteractor
import j.CacheRepository
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StartController
@Inject
constructor(
    private val cacheRepository: CacheRepository,
    private val startSurveyCommandInteractor: StartSurveyCommandInteractor,
) {
    fun startSurvey(surveyId: String, allowMultipleResponses: Boolean, hiddenFields: HashMap<String, Any>?, scope: CoroutineScope) {
        scope.launch {
            // StartSurveyCommandInteractor.start adds every non-preview survey to the activated
            // set. So a second startSurvey("s1", false, ...) does nothing.
            if (allowMultipleResponses || surveyId !in cacheRepository.getActivatedSurveyIds()) {
                startSurveyCommandInteractor.start(listOf(surveyId), isPreview = false, hiddenFields)
            }
        }
    }

    fun startSurveyFromNotification(surveyId: String, scope: CoroutineScope) {
        scope.launch { startSurveyCommandInteractor.start(listOf(surveyId), isPreview = false, null) }
    }
}
