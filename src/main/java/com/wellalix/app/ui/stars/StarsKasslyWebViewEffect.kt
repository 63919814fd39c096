/*
 * Builds the DisposableEffect body for the checkout WebView; nothing happens on entry, and on
 * disposal the WebView in the shared state is stopped and destroyed.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import android.webkit.WebView

/** Stops hosted checkout WebView when the dialog leaves composition. */
internal class StarsKasslyWebViewEffect(
    private val webView: MutableState<WebView?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return object : DisposableEffectResult {
            override fun dispose() {
                val wv = webView.value
                if (wv != null) {
                    wv.stopLoading()
                    wv.destroy()
                }
                // Clearing the state afterwards stops any later reader from reaching the destroyed
                // instance.
                webView.value = null
            }
        }
    }
}
