package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.gif.GifItem
import com.wellalix.app.data.gif.GifRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun gifSearchDelay(
    value: String,
    scope: CoroutineScope,
    searchJob: MutableState<Job?>,
    gifLoading: MutableState<Boolean>,
    gifError: MutableState<String>,
    repo: GifRepository,
    gifs: MutableState<List<GifItem>>,
) {
    // Waits 350 ms first; delay is cancellable, so cancelling this coroutine during the wait skips
    // the load.
    delay(350)
    loadGifs(scope, searchJob, gifLoading, gifError, repo, gifs, value.trim())
}

/**
 * Replaces the running GIF load with one for [query]: trending when it is blank, else a search.
 * The repository's message is shown on failure; the previous results stay until new ones arrive.
 */
internal fun loadGifs(
    scope: CoroutineScope,
    searchJob: MutableState<Job?>,
    gifLoading: MutableState<Boolean>,
    gifError: MutableState<String>,
    repo: GifRepository,
    gifs: MutableState<List<GifItem>>,
    query: String,
) {
    searchJob.value?.cancel()
    searchJob.value = scope.launch {
        gifLoading.value = true
        gifError.value = ""
        try {
            gifs.value = if (query.isBlank()) repo.trending() else repo.search(query)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // the newer load owns the flags now
        } catch (e: Exception) {
            gifError.value = e.message.orEmpty()
        }
        gifLoading.value = false
    }
}
