/*
 * Serializable holder wrapping one string field named publicKey.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Encodes as an object whose single property is publicKey.
 */
@Serializable
data class UpsertPublicKeyRequest(
    val publicKey: String
)
