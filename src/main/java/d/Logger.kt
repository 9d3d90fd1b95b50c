/*
 * Forwards each log line to Renlera.onLog as "tag: message".
 */
package d

import app.renlera.sdk.Renlera
import javax.inject.Inject

class Logger
@Inject
constructor(
    private val renlera: Renlera,
) {
    fun log(tag: String, message: String) {
        renlera.onLog("$tag: $message")
    }
}
