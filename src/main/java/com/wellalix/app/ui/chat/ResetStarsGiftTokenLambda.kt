/*
 * Clamps a negative stars gift burst token to zero, leaving zero and positive values unchanged.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableLongState

internal class ResetStarsGiftTokenLambda(
    private val starsGiftBurstToken: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        if (starsGiftBurstToken.longValue < 0L) starsGiftBurstToken.longValue = 0L
    }
}
