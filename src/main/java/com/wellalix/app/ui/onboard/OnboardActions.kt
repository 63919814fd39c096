/*
 * Groups five callbacks, each defaulting to a no-op, so callers pass only those they need.
 */
package com.wellalix.app.ui.onboard

data class OnboardActions(
    val openStars: () -> Unit = {},
    val openQubi: () -> Unit = {},
    val openQpay: () -> Unit = {},
    val openClips: () -> Unit = {},
    val openCosmetics: () -> Unit = {},
)
