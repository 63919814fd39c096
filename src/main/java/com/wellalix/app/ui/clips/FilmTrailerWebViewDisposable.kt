/*
 * Releases the WebView held in shared state when the effect is disposed, then clears that state to
 * null.
 */
package com.wellalix.app.ui.clips

import android.view.ViewGroup
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class FilmTrailerWebViewDisposable(
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        val webView = webViewRef.value
        webView?.apply {
            stopLoading()
            loadUrl("about:blank")
            (parent as? ViewGroup)?.removeView(this)
            // Removed from its parent first, so destroy runs on a WebView that is no longer
            // attached to a layout.
            destroy()
        }
        webViewRef.value = null
    }
}
