/*
 * Serializable stream details, where any field absent from the input takes its default, such as an
 * mp3 codec at 192 kbps.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YmStreamDto(
    val url: String = "",
    val codec: String = "mp3",
    val bitrateKbps: Int = 192,
    val preview: Boolean = false
)
