/*
 * Builds a 420 ms float keyframe animation: it starts at 0.92, overshoots to 1.03 at 260 ms, then
 * settles at 1.0, and every keyframe uses the given easing.
 */
package com.wellalix.app.ui.settings

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.KeyframesSpec

internal class ProfileCosmeticsLivePreviewHeroKeyframes(private val ease: CubicBezierEasing) : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        with(config) {
            durationMillis = 420
            (.92f at 0).using(ease)

            (1.03f at 260).using(ease)
            (1.0f at 420).using(ease)
        }
    }
}
