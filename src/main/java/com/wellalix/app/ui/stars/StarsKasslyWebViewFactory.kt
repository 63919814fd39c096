/*
 * Creates the hosted checkout WebView with JavaScript, DOM storage and cookies on, loads the
 * checkout URL, and stores the instance in the shared webView state so the dispose effect can stop
 * and destroy it later. Its WebViewClient lets normal navigation through but catches the return
 * URLs. On a return URL it updates the shared status text and starts a completion call on the
 * given scope. Success shows a toast and passes onPaid, finishing and the returned balance to
 * finishPaid.
 */
package com.wellalix.app.ui.stars

import android.content.Context
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StarsKasslyCompleteRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Builds the checkout WebView; on the Kassly return URL asks the server to complete the purchase. */
internal class StarsKasslyWebViewFactory(
    private val checkoutUrl: String,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
    private val context: Context,
    private val api: QchatApi,
    private val invoiceId: String,
    private val onPaid: (Int?) -> Unit,
    private val finishing: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
) : (Context) -> WebView {
    override fun invoke(ctx: Context): WebView {
        val wv = WebView(ctx)
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.loadsImagesAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it needs this instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        wv.webChromeClient = WebChromeClient()
        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // A null request or URL becomes an empty string, which matches neither marker and
                // loads normally.
                val url = request?.url?.toString().orEmpty()
                if (!url.contains("kassly-gate/return") &&
                    !url.contains("qchat-kassly-return")
                ) {
                    return false
                }
                status.value = "Оплата принята, зачисляем ★…"
                scope.launch {
                    // Any throwable from the call becomes null, so a failed request is handled
                    // like an unconfirmed payment.
                    val completed = try {
                        api.starsKasslyComplete(
                            StarsKasslyCompleteRequest(invoiceId),
                        )
                    } catch (_: Throwable) {
                        null
                    }
                    // Success needs ok to be true and the error to be null or blank. For example,
                    // ok true with error "x" goes to the else branch.
                    if (completed?.ok == true && completed.error.isNullOrBlank()) {
                        Toast.makeText(
                            context,
                            completed.message ?: "+${completed.stars}★",
                            Toast.LENGTH_SHORT,
                        ).show()
                        finishPaid(onPaid, finishing, completed.balance)
                    } else {
                        // With no response or no message, the status falls back to the fixed
                        // checking text, and the dialog stays open.
                        status.value = completed?.message ?: "Проверяем оплату…"
                    }
                }
                // Returning true keeps the WebView from loading the return page itself.
                return true
            }
        }
        wv.loadUrl(checkoutUrl)
        webView.value = wv
        return wv
    }
}
