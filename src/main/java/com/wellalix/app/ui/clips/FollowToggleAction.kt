package com.wellalix.app.ui.clips

import android.content.Context

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.entertainment.YoutubeLocalStore

/**
 * Toggles the follow state of the clip's channel in the local store and reports it.
 */
internal class FollowToggleAction(
    private val context: Context,
    private val onFollowChanged: Function2<ClipItemDto, Boolean, Unit>,
    private val item: MutableState<ClipItemDto>,
    private val following: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The store's return value becomes the new state rather than a local negation. A null
        // channel id is passed as an empty string.
        val next = YoutubeLocalStore.toggleFollow(context, item.value.channelId.orEmpty(), item.value.channelTitle)
        // UI state is updated before listeners are told, so they see the new value.
        following.value = next
        onFollowChanged(item.value, next)
    }
}
