/*
 * Selects an equaliser preset: it records the id in shared state first, then asks the media
 * service to apply it.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.entertainment.EntertainmentMediaService

internal class EntertainmentMiniBarEqPresetAction(
    private val id: String,
    private val eqCtx: Context,
    private val eqPreset: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        eqPreset.value = id
        EntertainmentMediaService.applyEqPreset(eqCtx, id)
    }
}
