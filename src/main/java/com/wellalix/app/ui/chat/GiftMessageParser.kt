package com.wellalix.app.ui.chat

import com.wellalix.app.ui.components.resolveMediaUrl

/**
 * What a gift shows (in a chat bubble, the preview and the gift lists), and where its animation
 * is fetched from: gift paths are relative to the backend.
 */
object GiftMessageParser {
    data class GiftInfo(
        val key: String,
        val title: String,
        val emoji: String,
        val accent: String,
        val anonymous: Boolean,
        val squidNote: String,
        val senderName: String?,
        val animUrl: String?,
        val starsCost: Int,
        val edition: Int,
        val editionMax: Int,
    ) {
        /** Paid or numbered gifts get the ribbon and the gold border. */
        val isCollectible: Boolean get() = isGiftCollectible(key, starsCost, edition, editionMax)
        val cleanTitle: String get() = stripGiftEditionFromTitle(title).ifBlank { title }
        /** "№ 3 из 10" for a numbered gift; null when it has no number. */
        val editionLabel: String? get() = when {
            edition <= 0 -> null
            editionMax > 0 -> "№ $edition из $editionMax"
            else -> "№ $edition"
        }
    }

    /** A relative gift path made absolute against the backend; null when there is none. */
    fun absoluteAnimUrl(url: String?): String? = resolveMediaUrl(url)
}
