/*
 * Toggles the like for cur in YoutubeLocalStore, then passes the state returned by the store to
 * onLikeChanged, so callers always get the stored value.
 */
package com.wellalix.app.ui.clips

import android.content.Context

import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.entertainment.YoutubeLocalStore

internal class LikeToggleAction(
    private val context: Context,
    private val cur: ClipItemDto,
    private val onLikeChanged: (ClipItemDto, Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val now = YoutubeLocalStore.toggleLike(context, cur)
        onLikeChanged(cur, now)
    }
}
