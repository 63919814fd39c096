/*
 * Builds the game WebView for a Compose host. The view fills its parent, has cookies, scripts and
 * storage turned on, and gets a chrome client plus PlaygamaWebViewClient to filter links. It then
 * loads whatever URL the shared state holds when it is created. Later URL changes are handled by
 * SyncPlaygamaWebView.
 */
package com.wellalix.app.ui.games

import android.content.Context
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class CreatePlaygamaWebView : (Context) -> WebView {
    private lateinit var playingUrl: MutableState<String>

    constructor(playingUrl: MutableState<String>) {
        this.playingUrl = playingUrl
    }
    override fun invoke(ctx: Context): WebView {
        val wv = WebView(ctx)
        val playingUrl = playingUrl
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are set per WebView, so this call needs the instance created above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.databaseEnabled = true
        wv.settings.javaScriptCanOpenWindowsAutomatically = true
        wv.settings.mediaPlaybackRequiresUserGesture = false
        wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        wv.settings.cacheMode = WebSettings.LOAD_DEFAULT
        wv.settings.loadWithOverviewMode = true
        wv.settings.useWideViewPort = true
        wv.settings.userAgentString = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        wv.webChromeClient = WebChromeClient()
        wv.webViewClient = PlaygamaWebViewClient()
        // The state is read only once here, so a later change to playingUrl does not reach this
        // view through this code.
        wv.loadUrl(playingUrl.value)
        return wv
    }
}
