/*
 * Fills the activity with a JavaScript-enabled WebView and loads the URL from the intent. It adds
 * the window fullscreen flag when the fullscreen extra is true.
 */
package d0

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView

// Shows the survey page that the Renlera server serves
class SurveyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(EXTRA_FULLSCREEN, false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // Requires EXTRA_URL in the intent; without it !! throws NullPointerException in onCreate.
        webView.loadUrl(intent.getStringExtra(EXTRA_URL)!!)
    }

    companion object {
        const val EXTRA_URL = "app.renlera.sdk.SURVEY_URL"
        const val EXTRA_FULLSCREEN = "app.renlera.sdk.FULLSCREEN"
    }
}
