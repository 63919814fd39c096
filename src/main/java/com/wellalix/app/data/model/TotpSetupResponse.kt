/*
 * Serializable model pairing a TOTP secret with an otpauthUri; neither field has a default, so
 * decoding requires both.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TotpSetupResponse(val secret: String, val otpauthUri: String)
