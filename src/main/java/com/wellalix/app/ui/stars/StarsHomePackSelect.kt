/*
 * Callback bound to one pack and its key: when invoked, it stores the key in selectedPackKey and
 * the pack itself in confirmPack.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.StarsPackDto

class StarsHomePackSelect(
    private val key: String,
    private val p: StarsPackDto,
    private val selectedPackKey: MutableState<String>,
    private val confirmPack: MutableState<StarsPackDto?>
) : () -> Unit {
    override fun invoke() {
        selectedPackKey.value = key
        confirmPack.value = p
    }
}
