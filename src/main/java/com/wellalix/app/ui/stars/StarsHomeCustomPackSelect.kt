/*
 * Callback for choosing the custom pack: it sets selectedPackKey to "custom" and puts the pack
 * that starsCustomPack builds from customStars into confirmPack.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.StarsPackDto

class StarsHomeCustomPackSelect(
    private val packBusy: MutableState<Boolean>,
    private val selectedPackKey: MutableState<String>,
    private val customStars: MutableState<Int>,
    private val confirmPack: MutableState<StarsPackDto?>
) : () -> Unit {
    override fun invoke() {
        // Does nothing while packBusy is true, so neither the key nor confirmPack changes.
        if (packBusy.value) return
        selectedPackKey.value = "custom"
        confirmPack.value = starsCustomPack(customStars.value)
    }
}
