package com.wellalix.app.ui.chat

import androidx.compose.ui.graphics.Color

/** Частица анимации взрыва */
internal data class BurstParticle(
    val angle: Float,
    val distFrac: Float,
    val size: Float,          // размер
    val spin: Float,          // вращение
    val delay: Float,         // задержка анимации
    val color: Color,
    val glyph: String
)
