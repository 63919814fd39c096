package com.wellalix.app.ui.games

internal class PlaygamaWebViewClient : android.webkit.WebViewClient() {
    // Blocks the chat host and any non-web scheme; other http(s) links load in place
    override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: android.webkit.WebResourceRequest?): Boolean {
        val url = request?.url?.toString().orEmpty()
        // This is a case-insensitive substring match anywhere in the URL. Returning true cancels
        // the load.
        if (url.contains("portal.example", ignoreCase = true)) return true
        return !(url.startsWith("http://") || url.startsWith("https://"))
    }
}
