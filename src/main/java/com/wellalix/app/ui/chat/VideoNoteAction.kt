package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

import kotlin.Triple

internal class VideoNoteAction(
    private val fullscreenVideoNote: MutableState<Triple<String, Long, String?>?>,
) : (String, Long, String?) -> Unit {
    override fun invoke(
        url: String,
        durationMs: Long,
        thumbUrl: String?,
    ): Unit {
        // Stores the url, the duration in milliseconds and the optional thumbnail as one Triple,
        // in that order.
        writeFullscreenVideoNote(fullscreenVideoNote, Triple(url, durationMs, thumbUrl))
    }
}

/** The chat's open video note: its address, its length in ms (0 unknown) and its poster. */
internal fun writeFullscreenVideoNote(
    state: MutableState<Triple<String, Long, String?>?>,
    note: Triple<String, Long, String?>?,
) {
    state.value = note
}
