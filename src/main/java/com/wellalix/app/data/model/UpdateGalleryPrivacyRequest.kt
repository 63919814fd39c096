/*
 * Serializable gallery privacy request; fields left unset default to null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGalleryPrivacyRequest(
    val whoSees: String? = null,
    val deniedUserIds: List<Long>? = null
)
