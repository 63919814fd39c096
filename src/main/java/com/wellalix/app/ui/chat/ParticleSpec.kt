/*
 * Immutable per-particle values, including a size in sp and a start delay in milliseconds.
 */
package com.wellalix.app.ui.chat

internal data class ParticleSpec(
    val dx: Float,
    val dy: Float,
    val sizeSp: Float,
    val delayMs: Int,
)
