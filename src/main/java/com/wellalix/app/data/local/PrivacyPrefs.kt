/*
 * Holds privacy switches and integer visibility levels, with companion helpers mapping each level
 * to and from a lowercase string.
 */
package com.wellalix.app.data.local

data class PrivacyPrefs(
    val showLastSeen: Boolean = true,
    val showOnline: Boolean = true,
    val showPhone: Boolean = false,
    val showEmail: Boolean = false,
    val allowSearch: Boolean = true,
    // Visibility levels: 0=Все, 1=Контакты, 2=Никому
    val lastSeenLevel: Int = 0,
    val profilePhotoLevel: Int = 0,
    val messagesLevel: Int = 0,
    val addGroupsLevel: Int = 0,
    val callsLevel: Int = 0,
    val onlineLevel: Int = 0,
    val phoneLevel: Int = 2,
    val searchLevel: Int = 0
) {
    companion object {
        /**
         * Out-of-range levels are clamped first, so -1 gives everyone and 5 gives nobody.
         */
        fun levelToString(level: Int): String = when (level.coerceIn(0, 2)) {
            0 -> "everyone"
            1 -> "contacts"
            else -> "nobody"
        }
        /**
         * Case-insensitive; null or unknown strings fall back to 0.
         */
        fun stringToLevel(s: String?): Int = when (s?.lowercase()) {
            "contacts" -> 1
            "nobody" -> 2
            else -> 0
        }
    }
}
