package com.wellalix.app.ui.chat

/** Размер QUBI-изображения. */
data class QubiImageSizeOption(val id: String, val label: String, val plaque: String, val hint: String)
