package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.gif.GifItem
import com.wellalix.app.data.gif.GifRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private suspend fun gifSearchDelay(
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
