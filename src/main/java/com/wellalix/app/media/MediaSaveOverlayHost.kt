/*
 * Keeps one process-wide save overlay in Compose mutable state, so readers of state recompose
 * whenever show, update, minimize or hide replace it. Null means no overlay.
 */
package com.wellalix.app.media

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

object MediaSaveOverlayHost {
    private val _state = mutableStateOf<MediaSaveUiState?>(null)
    val state: State<MediaSaveUiState?> get() = _state

    fun show(label: String = "Сохранение…") {
        _state.value = MediaSaveUiState(label = label, progress = 0, indeterminate = true)
    }

    /**
     * Out-of-range progress is clamped, and negative progress means indeterminate: update(-1)
     * stores 0 with indeterminate true, and update(150) stores 100. Each update also un-minimizes.
     */
    fun update(progress: Int, label: String? = null) {
        val cur = _state.value ?: MediaSaveUiState()
        _state.value = cur.copy(
            label = label ?: cur.label,
            progress = progress.coerceIn(0, 100),
            indeterminate = progress < 0,
            minimized = false,
        )
    }

    /**
     * Does nothing while hidden.
     */
    fun minimize() {
        val cur = _state.value ?: return
        _state.value = cur.copy(minimized = true)
    }

    fun hide() {
        _state.value = null
    }
}
