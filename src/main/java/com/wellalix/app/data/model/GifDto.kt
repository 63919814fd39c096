package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * @Serializable annotation (from kotlinx.serialization) tells the compiler
 * to auto-generate the serializer for converting this class to/from its
 * serialized form. No manual parsing needed — it's handled at build time.
 */
@Serializable
data class GifDto(
    val id: String,
    val previewUrl: String,
    val gifUrl: String,
)
