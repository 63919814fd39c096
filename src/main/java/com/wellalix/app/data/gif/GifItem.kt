package com.wellalix.app.data.gif

/** One GIF of the picker: a small preview to show and the full GIF to send. */
data class GifItem(
    val id: String,
    val previewUrl: String,
    val gifUrl: String,
)
