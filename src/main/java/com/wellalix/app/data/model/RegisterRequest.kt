/*
 * Serializable payload of email, password and display name, where callers may leave out the
 * username.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val displayName: String,
    val username: String = "",
)
