/*
 * Receives QPay messages from page JavaScript and hands each non-blank one to
 * QpayBalanceStore.applyJson on the main thread.
 */
package com.wellalix.app.ui.qpay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * JS-мост: сообщения QPay передаются в QpayBalanceStore в главном потоке.
 */
class QchatHostBridge(private val appContext: Context) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onQpayMessage(json: String?) {
        val raw = json?.trim().orEmpty()
        if (raw.isBlank()) return
        // WebView calls JavaScript interface methods on a background thread, so the update is
        // posted to the main looper.
        main.post {
            // A failing parse is dropped silently, so a bad message cannot crash the app.
            runCatching { QpayBalanceStore.applyJson(raw, appContext, true) }
        }
    }
}
