/*
 * Serializable reply with a success flag; the message defaults to empty when it is omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleOkResponse(
    val ok: Boolean,
    val message: String = ""
)
