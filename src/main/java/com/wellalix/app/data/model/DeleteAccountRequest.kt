/*
 * Serializable request body holding a password and a confirmation, which callers may omit.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(val password: String, val confirmation: String = "")
