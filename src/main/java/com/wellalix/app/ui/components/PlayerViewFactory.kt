package com.wellalix.app.ui.components

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Every view made binds this same exoPlayer; this class never releases it. Without a player it
 * builds the view bare and the updater attaches one.
 */
internal class PlayerViewFactory(private val exoPlayer: ExoPlayer? = null) : (Context) -> PlayerView {
    override fun invoke(ctx: Context): PlayerView = PlayerView(ctx).apply {
        exoPlayer?.let { player = it }
        useController = true
        setShowNextButton(false)
        setShowPreviousButton(false)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
    }
}
