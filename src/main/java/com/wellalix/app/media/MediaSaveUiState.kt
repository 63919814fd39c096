/*
 * Overlay snapshot: label, 0–100 progress, unknown-progress flag and collapsed flag.
 */
package com.wellalix.app.media

data class MediaSaveUiState(
    val label: String = "Сохранение…",
    val progress: Int = 0,
    val indeterminate: Boolean = true,
    val minimized: Boolean = false,
)
