package com.wellalix.app.ui.onboard

import androidx.compose.ui.graphics.Color

/** One onboarding step: title/body, an accent colour, a photo, a highlighted spot, and a CTA. */
data class OnboardStep(
    val id: String,
    val title: String,
    val body: String,
    val accent: Color,
    val photo: String,
    val spot: OnboardSpot,
    val ctaLabel: String,
    /** Action the CTA triggers. */
    val ctaAction: String,
)
