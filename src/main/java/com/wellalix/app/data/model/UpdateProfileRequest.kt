/*
 * Carries a profile update as one serializable request body, covering identity, status, privacy
 * flags, visibility choices and appearance settings. Every property is optional, so one instance
 * can describe any subset of changes.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a caller names only what changes, for example
 * UpdateProfileRequest(bio = "hi"). With kotlinx.serialization's default Json settings, properties
 * still equal to their default are omitted from the encoded body.
 */
@Serializable
data class UpdateProfileRequest(
    val displayName: String? = null,
    val username: String? = null,
    val bio: String? = null,
    val statusText: String? = null,
    val statusEmojiUrl: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    val privacyPhone: Boolean? = null,
    val privacyEmail: Boolean? = null,
    val privacyLastSeen: Boolean? = null,
    val privacyOnline: Boolean? = null,
    val privacySearch: Boolean? = null,
    val whoSeesLastSeen: String? = null,
    val whoSeesOnline: String? = null,
    val whoSeesPhoto: String? = null,
    val whoSeesPhone: String? = null,
    val whoCanMessage: String? = null,
    val whoCanAddToGroups: String? = null,
    val whoCanCall: String? = null,
    val whoCanSearchMe: String? = null,
    val whoSeesGallery: String? = null,
    val whoSeesBio: String? = null,
    val whoSeesMusic: String? = null,
    val whoSeesGifts: String? = null,
    val whoSeesShowcase: String? = null,
    val giftsOnProfile: Boolean? = null,
    val nameColor: String? = null,
    val avatarFrame: String? = null,
    val namePlate: String? = null,
    val profileLayout: String? = null,
)
