package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only id and displayName have no default, so decoding throws when either is missing, while every
 * other field may be absent and takes its default. Those defaults differ on purpose: whoSeesPhone
 * falls back to "nobody" and the other whoSees fields to "everyone". privacyLastSeen,
 * privacyOnline and privacySearch default to true, while privacyPhone and privacyEmail default to
 * false.
 */
@Serializable
data class UserDto(
    val id: Long,
    val phone: String? = null,
    val email: String? = null,
    val username: String? = null,
    val displayName: String,
    val avatarUrl: String? = null,
    val bio: String = "",
    val statusText: String = "",
    val statusEmojiUrl: String? = null,
    val isOnline: Boolean = false,
    val lastSeen: String? = null,
    val privacyPhone: Boolean = false,
    val privacyEmail: Boolean = false,
    val privacyLastSeen: Boolean = true,
    val privacyOnline: Boolean = true,
    val privacySearch: Boolean = true,
    val role: String? = null,
    val whoSeesLastSeen: String = "everyone",
    val whoSeesOnline: String = "everyone",
    val whoSeesPhoto: String = "everyone",
    val whoSeesPhone: String = "nobody",
    val whoCanMessage: String = "everyone",
    val whoCanAddToGroups: String = "everyone",
    val whoCanCall: String = "everyone",
    /** Кто может находить меня по поиску. */
    val whoCanSearchMe: String = "everyone",
    /** Кому видна галерея в профиле. */
    val whoSeesGallery: String = "everyone",
    /** Кому видно «О себе» в профиле. */
    val whoSeesBio: String = "everyone",
    /** Кому видна музыка в профиле. */
    val whoSeesMusic: String = "everyone",
    /** Кому видны подарки в профиле. */
    val whoSeesGifts: String = "everyone",
    /** Кому видна витрина в профиле. */
    val whoSeesShowcase: String = "everyone",
    /** Показывать подарки в профиле. */
    val giftsOnProfile: Boolean = true,
    val totpEnabled: Boolean = false,
    /** Пользователь — оператор поддержки. */
    val isSupportOperator: Boolean = false,
    /** Официальный аккаунт. */
    val isOfficial: Boolean = false,
    /** Режим «Развлечений» открыт для аккаунта. */
    val entertainmentUnlocked: Boolean = false,
    /** Код приглашения. */
    val inviteCode: String? = null,
    val nameColor: String? = null,
    val avatarFrame: String? = null,
    val namePlate: String? = null,
    val profileLayout: String? = null,
    val profileCoverUrl: String? = null,
    /** Тема профиля. */
    val profileTheme: String? = null,
)
