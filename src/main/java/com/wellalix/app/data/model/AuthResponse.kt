/*
 * Serializable auth result holding both tokens and the user; isNewUser decodes as false when
 * absent.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
    val isNewUser: Boolean = false,
)
