/*
 * Serializable trailer entry; the defaults let both fields be absent when decoding.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

@Serializable
internal data class FilmTrailerDto(
    val source: String = "",
    val type: String = ""
)
