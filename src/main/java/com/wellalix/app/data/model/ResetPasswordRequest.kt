/*
 * Serializable payload that carries an email, a code and a new password together in one request.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(val email: String, val code: String, val newPassword: String)
