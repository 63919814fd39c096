/*
 * Turns one serialized session record into a stable key and a readable device title, preferring
 * device name and model over platform.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val id: String = "",
    val token: String = "",
    val deviceName: String? = null,
    val deviceModel: String? = null,
    val platform: String? = null,
    val ip: String? = null,
    val country: String? = null,
    val city: String? = null,
    val userAgent: String? = null,
    val lastActiveAt: String? = null,
    val createdAt: String? = null,
    val current: Boolean = false,
) {
    /**
     * A blank id falls back to token.
     */
    fun sessionKey(): String = id.ifBlank { token }

    fun displayTitle(): String {
        val parts = listOfNotNull(deviceName, deviceModel)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals("Это устройство", true) && !it.equals("устройство", true) }
        val raw = if (parts.isEmpty()) {
            // A null or unknown platform yields "Android".
            when (platform?.lowercase()) {
                "ios" -> "iPhone"
                "pwa", "web" -> "Веб / PWA"
                else -> "Android"
            }
        } else if (parts.size == 1 && parts[0].equals("Android", true)) {
            "Android"
        } else {
            // Duplicates collapse, so "Pixel" twice gives "Pixel".
            parts.distinct().joinToString(" ")
        }
        return raw
    }
}
