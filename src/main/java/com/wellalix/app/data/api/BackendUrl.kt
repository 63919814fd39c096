package com.wellalix.app.data.api

import com.wellalix.app.BuildConfig

/**
 * The one setting that points the app at its backend: the HTTP client, the WebSocket URL and media
 * URLs all read it. BuildConfig.API_BASE_URL by default; the JVM property `qchat.baseUrl` (or a
 * test setting [base]) points it elsewhere, e.g. the replacement server on 127.0.0.1.
 */
object BackendUrl {
    @Volatile
    var base: String = (System.getProperty("qchat.baseUrl") ?: BuildConfig.API_BASE_URL).trimEnd('/')
        set(value) { field = value.trimEnd('/') }

    /** Retrofit's base URL (it must end with a slash). */
    val api: String get() = "$base/"

    /** The WebSocket endpoint: http(s) becomes ws(s). */
    val ws: String get() = base.replaceFirst(Regex("^http"), "ws") + "/ws"
}
