/*
 * Drives a clip WebView. It keeps navigation inside a fixed set of hosts and clears the loading
 * flag when the page finishes or its main frame fails. When a page finishes, it injects a script
 * that styles the video and starts it muted. fillCover selects cover or contain fitting.
 */
package com.wellalix.app.ui.clips

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class ClipWebViewClient(
    private val fillCover: Boolean,
    private val loading: MutableState<Boolean>,
) : WebViewClient() {

    // Внутри WebView грузим только разрешённые хосты, остальное перехватываем.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A missing URL or host becomes an empty string, and WebView then loads it itself.
        val host = request?.url?.host?.lowercase().orEmpty()
        if (host.isEmpty()) return false
        // Returning true blocks the load. A host matches when it is exact or a subdomain, so
        // m.rutube.ru loads while rutube.ru.other.net is blocked.
        return !(host == "clipsite.example" || host.endsWith(".clipsite.example") ||
            host == "rutube.ru" || host.endsWith(".rutube.ru"))
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        loading.value = false
        // Both variants strip page margins on a black background. Cover stretches video and iframe
        // to the full viewport, while contain fits them to their container.
        val filt = if (fillCover) {
            "(function(){\n  try{\n    var s=document.createElement('style');\n    s.textContent='html,body{margin:0;background:#000;overflow:hidden;height:100%!important}'+\n      'video,iframe{object-fit:cover!important;width:100vw!important;height:100vh!important}';\n    document.head.appendChild(s);\n  }catch(e){}\n})();"
        } else {
            "(function(){\n  try{\n    var s=document.createElement('style');\n    s.textContent='html,body{margin:0;background:#000;overflow:hidden;height:100%!important}'+\n      'video,iframe{object-fit:contain!important;width:100%!important;height:100%!important}';\n    document.head.appendChild(s);\n  }catch(e){}\n})();"
        }
        val of = if (fillCover) "cover" else "contain"
        // Posts a play message, then takes the element with id v or else the first video. It mutes
        // the element, hides its controls and calls play, ignoring any rejected play promise.
        view?.evaluateJavascript(
            """
                                    (function(){
                                      $filt
                                      try{
                                        if(window.postMessage) window.postMessage({type:'qchat-clip',action:'play'},'*');
                                        var v=document.getElementById('v')||document.querySelector('video');
                                        if(v){
                                          v.muted=true; v.defaultMuted=true; v.setAttribute('muted','');
                                          v.controls=false; v.autoplay=true; v.playsInline=true;
                                          try{ v.style.objectFit='$of'; }catch(e){}
                                          var p=v.play(); if(p&&p.catch) p.catch(function(){});
                                        }
                                      }catch(e){}
                                    })();
                                    """.trimIndent(),
            null,
        )
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource errors are ignored, so only a main-page failure ends the loading state.
        if (request?.isForMainFrame == true) {
            loading.value = false
        }
    }
}
