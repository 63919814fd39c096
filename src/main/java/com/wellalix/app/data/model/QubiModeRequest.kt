/*
 * Serializable request payload carrying mode, image size and boost as strings, each with a
 * default.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QubiModeRequest(
    val mode: String = "",
    val imageSize: String = "",
    val boost: String = ""
)
