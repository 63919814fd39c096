/*
 * Shows a remotely loaded payment page inside one WebView that is created once and kept for the
 * composable's lifetime, driven by the state the view model publishes. Whether the state holds an
 * embed URL decides if a spinner, an error with a retry button, or the WebView appears; loads are
 * triggered by reload-token changes and by the tab becoming visible without a URL. Camera prompts
 * and file picks from the page go through two activity-result launchers, with pending callbacks
 * held in atomic references that the WebView clients and launchers share. Deep-link JSON from the
 * state is pushed into the page after every finished load and, on each deep-link tick, by three
 * timed script runs; the WebView is stopped and destroyed when the composable leaves composition.
 */
package com.wellalix.app.ui.qpay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.ui.components.GlassBottomBarDockHeight
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Matches the domain itself or any subdomain; the leading dot in the suffix keeps "xqpay.click"
 * from matching "qpay.click", while "app.qpay.click" matches.
 */
private fun isHostOrSubdomain(host: String, domain: String): Boolean =
    host == domain || host.endsWith(".$domain")

/**
 * Checks the second-to-last dot-separated label, whatever the top-level domain: "pay.platiqr.com"
 * splits into [pay, platiqr, com] and matches "platiqr". A host without a dot gives one part and
 * fails the size check.
 */
private fun hasSecondLevelLabel(host: String, label: String): Boolean {
    val parts = host.split('.')
    return parts.size >= 2 && parts[parts.size - 2] == label
}

@Composable
fun QpayScreen(
    bottomBarAware: Boolean = true,
    /** Больше нуля — повторная загрузка через [QpayViewModel.load]. */
    reloadToken: Int = 0,
    /** Вкладка QPay активна — не затираем выбранный экран WebView после SPA-навигации внутри qpay.click. */
    visible: Boolean = true,
    viewModel: QpayViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    /** Актуальный deep link JSON для [WebView] без лишнего пере-создания эмбеда. */
    val deepLinkJsonRef = remember { AtomicReference<String?>(null) }

    // The WebView client is built once inside remember and cannot see later state values, so the
    // latest deep link is copied into the reference that onPageFinished reads.
    LaunchedEffect(state.deepLinkJson) {
        deepLinkJsonRef.set(state.deepLinkJson)
    }

    // Runs on first composition and on every token change; the default token of zero triggers no
    // load.
    LaunchedEffect(reloadToken) {
        if (reloadToken > 0) viewModel.load(force = false)
    }

    /** При показе вкладки без embedUrl — загружаем его. */
    LaunchedEffect(visible) {
        // The effect is keyed only on visibility, so it checks the state snapshot at the moment
        // the tab turns visible; a URL going blank while the tab stays visible does not rerun it.
        if (!visible) return@LaunchedEffect
        if (state.embedUrl.isNullOrBlank()) {
            viewModel.load(force = false)
        }
    }

    val density = LocalDensity.current
    val navBottom = WindowInsets.navigationBars.getBottom(density)
    // No space is reserved when bottomBarAware is true; otherwise the dock height plus the
    // navigation-bar inset converted from pixels to dp, e.g. 126 px at density 3.0 adds 42.dp.
    val bottomPadding = if (bottomBarAware) {
        0.dp
    } else {
        GlassBottomBarDockHeight + with(density) { (navBottom / density.density).dp }
    }

    val context = LocalContext.current
    // Holds at most one page permission request that is waiting for the system camera prompt;
    // getAndSet in the launcher clears it so the request is answered once.
    val pendingPermReq = remember { AtomicReference<PermissionRequest?>(null) }
    val filePathCb = remember { AtomicReference<ValueCallback<Array<Uri>>?>(null) }

    // Only CAMERA is asked of the system, and on success only the video and audio capture
    // resources the page requested are granted; if none remain, or the user refuses, the request
    // is denied.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val req = pendingPermReq.getAndSet(null) ?: return@rememberLauncherForActivityResult
        if (ok) {
            val grants = req.resources?.filter {
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }?.toTypedArray()
            if (!grants.isNullOrEmpty()) req.grant(grants) else req.deny()
        } else {
            req.deny()
        }
    }

    val fileChooserLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val cb = filePathCb.getAndSet(null) ?: return@rememberLauncherForActivityResult
        // A multi-select result arrives as clipData and takes precedence over a single data Uri; a
        // cancelled or empty result sends null, which tells the WebView that no file was chosen.
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            when {
                data?.clipData != null -> {
                    val clip = data.clipData!!
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                }
                data?.data != null -> arrayOf(data.data!!)
                else -> null
            }
        } else {
            null
        }
        cb.onReceiveValue(uris)
    }

    // Built once and reused across recompositions; its clients capture the context, both launchers
    // and the atomic references above.
    val view = remember {
        WebView(context).apply {
            setBackgroundColor(Color.parseColor("#050508"))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            // Page scripts reach this bridge object as window.QchatHost.
            addJavascriptInterface(QchatHostBridge(context.applicationContext), "QchatHost")
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest?) {
                    if (request == null) return
                    val resources = request.resources
                    // Any request that includes video capture counts as a camera request; requests
                    // without it, such as audio alone, are denied outright.
                    val needCamera = resources?.any { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE } == true
                    if (needCamera) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            // With the permission already held, every requested resource is
                            // granted, audio included, without the filtering that the launcher
                            // path applies.
                            request.grant(request.resources)
                        } else {
                            pendingPermReq.set(request)
                            cameraPermLauncher.launch(Manifest.permission.CAMERA)
                        }
                    } else {
                        request.deny()
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    // A chooser callback still pending from an earlier request is answered with
                    // null before it is replaced, so no callback is left unanswered.
                    filePathCb.getAndSet(null)?.onReceiveValue(null)
                    filePathCb.set(filePathCallback)
                    // Falls back to a generic image picker when no params are given; if launching
                    // throws, the stored callback is answered with null and false is returned.
                    return try {
                        val intent = fileChooserParams?.createIntent()
                            ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = "image/*"
                            }
                        fileChooserLauncher.launch(intent)
                        true
                    } catch (_: Exception) {
                        filePathCb.getAndSet(null)?.onReceiveValue(null)
                        false
                    }
                }
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val uri = request?.url ?: return false
                    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
                    // Non-web schemes are handed to the system and never loaded in the WebView;
                    // the navigation is consumed even when no app can open the link.
                    if (scheme != "http" && scheme != "https") {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (_: Exception) {
                        }
                        return true
                    }
                    val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
                    // Returning false keeps these payment hosts inside the WebView.
                    if (isHostOrSubdomain(host, "qpay.click") || isHostOrSubdomain(host, "nspk.ru")) return false
                    if (hasSecondLevelLabel(host, "platiqr") || hasSecondLevelLabel(host, "multiqr") ||
                        isHostOrSubdomain(host, "lava.ru")
                    ) {
                        return false
                    }
                    // Any other web host opens in an external app; if no activity can handle it,
                    // false lets the WebView load it itself.
                    return try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        true
                    } catch (_: Exception) {
                        false
                    }
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Only a failed main-frame load is replaced with the inline error page;
                    // failures of subresources are ignored.
                    if (request == null || !request.isForMainFrame || view == null) return
                    view.loadDataWithBaseURL(
                        null,
                        "<html><body style='background:#050508;color:#86efac;font-family:sans-serif;padding:24px'>" +
                            "<p>Не удалось загрузить QPay.</p><p style='opacity:.7'>Проверьте сеть и нажмите «Повторить».</p></body></html>",
                        "text/html",
                        "utf-8",
                        null,
                    )
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Tags the root and body with a class and collapses the first .nav element
                    // after each load.
                    view?.evaluateJavascript(
                        """
(function(){
  try {
    document.documentElement.classList.add('qpay-embed-qchat');
    document.body && document.body.classList.add('qpay-embed-qchat');
    var n=document.querySelector('.nav');
    if(n){ n.style.display='none'; n.style.visibility='hidden'; n.style.height='0'; }
  } catch(e) {}
})();
                        """.trimIndent(),
                        null,
                    )
                    // JSONObject.quote turns the JSON into a JavaScript string literal that
                    // JSON.parse decodes, so quotes or newlines in it cannot break the script;
                    // {"a":1} becomes "{\"a\":1}". The page's __qchatDeepLink hook is preferred
                    // over postMessage.
                    deepLinkJsonRef.get()?.trim()?.takeIf { it.isNotBlank() }?.let { json ->
                        val q = JSONObject.quote(json)
                        view?.evaluateJavascript(
                            "(function(){try{var d=JSON.parse($q);if(window.__qchatDeepLink)window.__qchatDeepLink(d);else window.postMessage(d,'*');}catch(e){}})();",
                            null,
                        )
                    }
                }
            }
        }
    }

    /** Просим QPay пересчитать баланс без полной перезагрузки страницы. */
    LaunchedEffect(state.softRefreshTick, visible) {
        // A tick of zero means no refresh was requested; because visibility is also a key, the
        // last tick is sent again each time the tab is shown.
        if (!visible || state.softRefreshTick <= 0) return@LaunchedEffect
        try {
            view.evaluateJavascript(
                "window.postMessage({type:'qpay-refresh-balance',ts:Date.now()},'*');",
                null,
            )
        } catch (_: Exception) {
        }
    }

    /**
     * После нового [deepLinkJson] — несколько попыток JS с задержкой:
     * bridge/DOM страницы могут быть ещё не готовы.
     */
    LaunchedEffect(state.deepLinkTick, visible) {
        // As with the refresh tick, a positive tick is replayed whenever the tab becomes visible
        // again.
        if (!visible || state.deepLinkTick <= 0) return@LaunchedEffect
        val json = state.deepLinkJson?.trim()?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        val q = JSONObject.quote(json)
        val script =
            """
            (function(){try{
              var d=JSON.parse($q);
              if(window.__qchatDeepLink){window.__qchatDeepLink(d);return;}
              window.postMessage(d,'*');
            }catch(e){}})();
            """.trimIndent()
        // The delays add up, so the script runs at 0, 350 and 1250 ms; the page can receive the
        // same deep link up to three times.
        listOf(0L, 350L, 900L).forEach { delayMs ->
            if (delayMs > 0L) delay(delayMs)
            try {
                view.evaluateJavascript(script, null)
            } catch (_: Exception) {
            }
        }
    }

    // Keyed on Unit, so cleanup runs only when the composable leaves composition; the destroyed
    // view is never used again after that.
    DisposableEffect(Unit) {
        onDispose {
            try {
                view.stopLoading()
                view.destroy()
            } catch (_: Exception) {
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .padding(bottom = bottomPadding),
        contentAlignment = Alignment.Center,
    ) {
        // A local copy keeps every check in this block reading the same state snapshot.
        val active = state
        val url = active.embedUrl
        when {
            // The spinner and the error only replace the WebView while there is no URL; once a URL
            // exists the WebView stays, even if loading or an error is set later.
            active.loading && url.isNullOrBlank() -> CircularProgressIndicator()
            active.error != null && url.isNullOrBlank() -> Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = active.error.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                )
                TextButton(onClick = { viewModel.load(force = true) }) {
                    Text("Повторить")
                }
            }
            // update runs on each recomposition: visibility and alpha are reset, and while the tab
            // is hidden nothing is loaded.
            !url.isNullOrBlank() -> AndroidView(
                factory = { view },
                modifier = Modifier.fillMaxSize(),
                update = { wv ->
                    wv.visibility = View.VISIBLE
                    wv.alpha = 1f
                    if (!visible) return@AndroidView
                    val current = wv.url?.trim().orEmpty()
                    val alreadyOnQpay = runCatching {
                        // Only app.qpay.click or other subdomains of qpay.click count; on such a
                        // page the embed URL is not reloaded, so navigation inside the page is
                        // kept.
                        Uri.parse(current).host?.lowercase(Locale.ROOT).orEmpty().let { h ->
                            h == "app.qpay.click" || h.endsWith(".qpay.click")
                        }
                    }.getOrDefault(false)
                    if (alreadyOnQpay) return@AndroidView
                    if (current.isBlank() || current != url) {
                        // Loads the embed URL when the WebView is empty or on a different page,
                        // e.g. after an external host or the inline error page.
                        wv.loadUrl(url)
                    }
                },
            )
        }
    }
}
