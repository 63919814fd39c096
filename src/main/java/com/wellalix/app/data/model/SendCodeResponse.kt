/*
 * Serializable result with an ok flag; message defaults to empty and expiresIn to 300 when
 * missing.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResponse(
    val ok: Boolean,
    val message: String = "",
    val expiresIn: Long = 300
)
