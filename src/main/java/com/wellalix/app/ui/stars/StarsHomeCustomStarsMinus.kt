/*
 * Callback that lowers customStars by 10 and stores whatever starsCustomNormalize returns for that
 * new value.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

class StarsHomeCustomStarsMinus(private val customStars: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        val normalizeArg = customStars.value - 10
        val result = starsCustomNormalize(normalizeArg)
        customStars.value = result
    }
}
