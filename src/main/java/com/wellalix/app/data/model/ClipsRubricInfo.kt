/*
 * Decoded description of one clips rubric, keyed by its id.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Absent emoji and color fields take these defaults when decoded.
 */
@Serializable
data class ClipsRubricInfo(
    val id: String,
    val title: String,
    val emoji: String = "",
    val color: String = "#2AABEE",
)
