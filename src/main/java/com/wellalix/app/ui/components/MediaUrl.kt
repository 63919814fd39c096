package com.wellalix.app.ui.components

import com.wellalix.app.data.api.BackendUrl

/** A relative media path ("/uploads/…") resolved against the backend's base URL. */
fun resolveMediaUrl(url: String?): String? {
    if (url.isNullOrBlank()) return null
    // Absolute web URLs and local content or file URIs pass through unchanged.
    if (url.startsWith("http://") || url.startsWith("https://")
        || url.startsWith("content://") || url.startsWith("file:")
    ) {
        return url
    }
    val baseUrl = BackendUrl.base
    return if (url.startsWith("/")) "$baseUrl$url" else "$baseUrl/$url"
}
