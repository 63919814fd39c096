package com.wellalix.app.call

/**
 * Message notification sounds, stored by id like CallRingtones: a bundled sound id, or a custom
 * picked sound kept as "custom|<uri>".
 */
object MessageSounds {
    private const val CUSTOM_PREFIX = "custom|"

    /** Must match an id of TITLES; NotificationPrefs defaults to it too. */
    const val DEFAULT_ID = "ios"

    val TITLES = linkedMapOf("ios" to "iOS Стекло", "classic" to "Классика Qubi", "system" to "Системный")

    fun isCustom(id: String?): Boolean = id?.startsWith(CUSTOM_PREFIX) == true

    /** Custom ids with a non-blank URI stay as given; known ids are lowercased; anything else is DEFAULT_ID. */
    fun normalize(id: String?): String {
        val value = id?.trim().orEmpty()
        if (isCustom(value) && value.removePrefix(CUSTOM_PREFIX).isNotBlank()) return value
        val normalized = value.lowercase()
        return if (normalized in TITLES) normalized else DEFAULT_ID
    }

    fun titleOf(id: String?): String =
        if (isCustom(id)) "Свой звук" else TITLES.getValue(normalize(id))
}
