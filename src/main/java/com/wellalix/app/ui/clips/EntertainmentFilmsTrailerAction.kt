/*
 * A trailer button handler: it stores a non-blank trailer id in shared state, and otherwise shows
 * the episode overview as a toast.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class EntertainmentFilmsTrailerAction(
    private val trailer: String?,
    private val ep: FilmVideoDto,
    private val onToast: (String) -> Unit,
    private val trailerId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        if (!trailer.isNullOrBlank()) {
            trailerId.value = trailer
        } else {
            // No trailer: show the episode overview (or a fallback), shortened for the toast
            val overview = ep.overview
            val ov = overview.ifBlank { "Трейлер недоступен — полный просмотр в разработке" }
            // Overviews longer than 220 characters are cut to 217 characters plus an ellipsis, so
            // a 300-character overview becomes a 218-character toast.
            onToast(if (ov.length > 220) ov.take(217) + "…" else ov)
        }
    }
}
