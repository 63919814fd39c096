/*
 * One media entry with an id, a URI and a video flag, plus optional duration, name, subtitle and
 * size.
 */
package com.wellalix.app.ui.components

import android.net.Uri

data class LocalMediaItem(
    val id: Long,
    val uri: Uri,
    val isVideo: Boolean,
    val durationMs: Long = 0,
    val name: String = "",
    val subtitle: String = "",
    val sizeBytes: Long = 0,
)
