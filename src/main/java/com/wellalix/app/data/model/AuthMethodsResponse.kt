/*
 * Serializable sign-in method flags; fields missing from input decode as password on and every
 * other method off.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthMethodsResponse(
    val password: Boolean = true,
    val smsOtp: Boolean = false,
    val emailOtp: Boolean = false,
    val passwordReset: Boolean = false,
)
