package com.wellalix.app.ui.clips

import android.content.Context

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.entertainment.YoutubeLocalStore

/**
 * Toggles the like state of the clip in the local store and reports it.
 */
internal class LikeToggleActionOnState(
    private val context: Context,
    private val onLikeChanged: Function2<ClipItemDto, Boolean, Unit>,
    private val item: MutableState<ClipItemDto>,
    private val liked: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The store decides the new like state, and the UI and callback both follow it.
        val next = YoutubeLocalStore.toggleLike(context, item.value)
        liked.value = next
        onLikeChanged(item.value, next)
    }
}
