/*
 * Serializable pairing of a user id with that user's public key string.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicKeyDto(
    val userId: Long,
    val publicKey: String
)
