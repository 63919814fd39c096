/*
 * Builds the preview's player view, attaches the shared player to it and hides the playback
 * controls.
 */
package com.wellalix.app.ui.stories

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class PlayerViewFactory(
    private val player: ExoPlayer,
) : Function1<Context, PlayerView> {
    override fun invoke(ctx: Context): PlayerView =
        PlayerView(ctx).apply {
            // The labelled this is needed because a bare player inside apply would refer to the
            // view's own property.
            this.player = this@PlayerViewFactory.player
            useController = false
            // Starts in zoom mode; the resize-mode update then switches it according to the crop
            // aspect.
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
}
