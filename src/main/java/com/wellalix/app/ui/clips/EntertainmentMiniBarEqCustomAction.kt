/*
 * When invoked, it sends the current custom band levels from shared state to the media service's
 * equaliser.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.entertainment.EntertainmentMediaService

internal class EntertainmentMiniBarEqCustomAction(
    private val eqCtx: Context,
    private val bands: MutableState<List<Int>>,
) : Function0<Unit> {
    override fun invoke() {
        EntertainmentMediaService.applyEqCustom(eqCtx, bands.value)
    }
}
