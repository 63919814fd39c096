package com.wellalix.app.ui.chat

/** Parsed payload for a Stars gift card. */
data class StarsGiftCardInfo(
    val amount: Int,
    val fromName: String,
    val fromUserId: Long = 0L,
    val toName: String = "",
    val toUserId: Long = 0L,
    val kind: String = "gift",
    val title: String = "",
    val subtitle: String = "",
    /** Gift collectible key, e.g. "star". */
    val giftKey: String = "",
) {
    /**
     * Case-insensitive and accepts both spellings, although the parser always stores
     * "registration".
     */
    val isRegistrationBonus: Boolean
        get() = kind.equals("registration", true) || kind.equals("registration_bonus", true)
}
