package com.wellalix.app.ui.onboard

/** Onboarding spotlight: left, top, width, height, corner radius and backdrop dim. */
data class OnboardSpot(
    val l: Float,
    val t: Float,
    val w: Float,
    val h: Float,
    val r: Int = 18,
    val dim: Float = 0.55f,
)
