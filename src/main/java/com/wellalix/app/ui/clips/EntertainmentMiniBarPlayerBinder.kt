/*
 * Attaches the media service's current player to a PlayerView, rebinding it each time this is
 * invoked.
 */
package com.wellalix.app.ui.clips

import androidx.media3.ui.PlayerView
import com.wellalix.app.entertainment.EntertainmentMediaService

internal object EntertainmentMiniBarPlayerBinder : Function1<PlayerView, Unit> {
    override fun invoke(view: PlayerView) {
        view.player = EntertainmentMediaService.exoPlayerOrNull()
    }
}
