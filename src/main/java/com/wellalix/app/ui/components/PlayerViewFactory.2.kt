package com.wellalix.app.ui.components

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView

/**
 * Stateless shared factory. It builds the view without a player; the updater attaches one.
 */
private object PlayerViewFactory : (Context) -> PlayerView {
    override fun invoke(ctx: Context): PlayerView = PlayerView(ctx).apply {
        useController = true
        setShowNextButton(false)
        setShowPreviousButton(false)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }
}
