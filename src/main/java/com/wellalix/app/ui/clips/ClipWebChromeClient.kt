/*
 * Stores the fullscreen view and callback that WebView hands over but never displays them. On
 * hide, it notifies the stored callback, if any, and clears both references.
 */
package com.wellalix.app.ui.clips

import android.view.View
import android.webkit.WebChromeClient

/** Запоминает полноэкранное view, но не показывает его. */
class ClipWebChromeClient : WebChromeClient() {
    private var customView: View? = null
    private var customCallback: CustomViewCallback? = null

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        customView = view
        customCallback = callback
    }

    override fun onHideCustomView() {
        customCallback?.onCustomViewHidden()
        customView = null
        customCallback = null
    }
}
