/*
 * Click handler that sets the shared detail, loading and season states at once, then fetches
 * metadata in the given scope and writes the result back only while the same film is still open.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Open a film card: open the detail view immediately, then enrich it from the
 * metadata endpoint and select the first season that has episodes (series).
 */
internal class FilmSelectAction(
    private val film: FilmUi,
    private val scope: CoroutineScope,
    private val detail: MutableState<FilmUi?>,
    private val detailLoading: MutableState<Boolean>,
    private val seasonSel: MutableState<Int>,
    private val base: String
) : () -> Unit {
    override fun invoke() {
        val name: FilmUi = film
        detail.value = name
        detailLoading.value = true
        // Cleared first so the previous film's season is never shown for this one.
        seasonSel.value = 0
        scope.launch {
            val r = runCatching {
                // Any type other than "series" is requested as a movie.
                val type = (if (name.type == "series") "series" else "movie")
                val body =
                    fetchText("$base/api/films/meta?type=$type&id=${name.id}")
                // If the DTO does not map, the card's own data is kept.
                entJson.decodeFromString(FilmItemDto.serializer(), body)
                    .toFilmUi(type) ?: name
            }
            r.onSuccess { fromMeta ->
                if (detail.value?.id != name.id) return@onSuccess
                val merged = fromMeta.copy(poster = fromMeta.poster.ifBlank { name.poster })
                detail.value = merged
                // Seasons 0, 2, 1, 2 give [1, 2], so season 1 is chosen; no positive season leaves
                // 0.
                val seasonNums = fromMeta.videos
                    .map { it.season }
                    .filter { it > 0 }
                    .distinct()
                    .sorted()
                seasonSel.value =
                    seasonNums.firstOrNull() ?: 0
                detailLoading.value = false
            }
            // Detail keeps the card data on failure.
            r.onFailure { if (detail.value?.id == name.id) detailLoading.value = false }
        }
    }
}
