/*
 * Toggles following for the current clip's channel. It first shows the player chrome, then flips
 * the follow flag in the local store under this channel id and title.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.entertainment.YoutubeLocalStore

internal class ClipPlayerFollowAction(
    private val context: Context,
    private val chId: String,
    private val current: ClipItemDto,
    private val onFollowToast: (ClipItemDto, Boolean) -> Unit,
    private val chromeVisible: MutableState<Boolean>,
    private val chromeBump: MutableIntState,
    private val following: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pulseChrome(chromeVisible, chromeBump)
        // The returned value is the new follow state; it feeds both the UI flag and the toast
        // callback.
        val f = YoutubeLocalStore.toggleFollow(context, chId, current.channelTitle)
        following.value = f
        onFollowToast(current, f)
    }
}
