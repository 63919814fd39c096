/*
 * Serializable model wrapping a single TOTP code string, which kotlinx.serialization requires when
 * decoding.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TotpCodeRequest(val code: String)
