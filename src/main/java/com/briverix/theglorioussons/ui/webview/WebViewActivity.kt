/*
 * Displays a web page in a WebView with JavaScript on, taking the URL and the toolbar title from
 * two intent extras that getStartIntent fills. onCreate finishes at once when either extra is
 * missing. A WebViewClient field shows the loading layout from page start until page finish.
 * Closing from the toolbar icon or the back button goes through finishAfterTransition, which hides
 * the toolbar and fades an overlay in before the exit transition.
 */
package com.briverix.theglorioussons.ui.webview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import com.briverix.theglorioussons.R

import kotlinx.android.synthetic.main.activty_web_view.*

class WebViewActivity: AppCompatActivity() {

    companion object {
        private const val WEB_VIEW_DATA_URL_EXTRA = "WEB_VIEW_DATA_URL_EXTRA"
        private const val WEB_VIEW_TITLE_EXTRA = "WEB_VIEW_TITLE_EXTRA"

        /**
         * Both extras must be set for the activity to load anything; data goes straight to
         * loadUrl.
         */
        fun getStartIntent(activity: Activity, data: String, title: String): Intent =
            Intent(activity, WebViewActivity::class.java).apply {
                putExtra(WEB_VIEW_DATA_URL_EXTRA, data)
                putExtra(WEB_VIEW_TITLE_EXTRA, title)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_web_view)

        if (intent.hasExtra(WEB_VIEW_DATA_URL_EXTRA) && intent.hasExtra(WEB_VIEW_TITLE_EXTRA)) {
            urlToolbar.setTitle(intent.getStringExtra(WEB_VIEW_TITLE_EXTRA))

            webView.apply {
                // The qualified receiver picks the activity's private client field, not the
                // WebView's own webViewClient property; that field is initialized at construction,
                // so it is already set when onCreate runs.
                this.webViewClient = this@WebViewActivity.webViewClient
                settings.javaScriptEnabled = true
            }
            webView.loadUrl(intent.getStringExtra(WEB_VIEW_DATA_URL_EXTRA))
        } else {
            // The toolbar icon below is still set on this path, because finish only schedules the
            // close.
            finish()
        }

        urlToolbar.setIcon(R.drawable.ic_close_with_ripple_light_to_dark) {
            // Only this close path sets RESULT_OK; a back press leaves the result unset.
            setResult(Activity.RESULT_OK)
            supportFinishAfterTransition()
        }
    }

    override fun onBackPressed() {
        supportFinishAfterTransition()
    }

    override fun finishAfterTransition() {
        // The 100 ms fade is started without waiting for it, and super.finishAfterTransition is
        // called right after it.
        AlphaAnimation(0f, 1f)
            .apply {
                duration = 100L
                interpolator = DecelerateInterpolator()
                setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationStart(animation: Animation?) {
                        urlToolbar.visibility = View.INVISIBLE
                        overlayViewWebActivity.visibility = View.VISIBLE
                        overlayViewWebActivity.alpha = 0f
                    }

                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // Setting alpha to 1 leaves the overlay opaque once the animation ends.
                        overlayViewWebActivity.alpha = 1f
                    }
                })
            }.let {
                overlayViewWebActivity.startAnimation(it)
            }
        super.finishAfterTransition()
    }

    private val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            showLoading(true)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            showLoading(false)
        }
    }

    private fun showLoading(isLoading: Boolean) {
        webViewLoadingLayout.isVisible = isLoading
    }

}
