/*
 * Serializable request body whose only field is an email string.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(
    val email: String
)
