package com.wellalix.app.util

object UsernameNorm {
    // Allowed username characters and length.
    private val FORMAT = Regex("^[A-Za-z0-9_]{3,32}$")

    /**
     * Remove a leading `@`, then a leading `#`, and trim whitespace.
     * Returns null for blank input. Does not lowercase.
     */
    fun strip(raw: String?): String? {
        // The prefixes come off before trim and only once each, so " @bob" stays "@bob" and
        // "@@bob" becomes "@bob".
        val out = raw
            ?.removePrefix("@")
            ?.removePrefix("#")
            ?.trim()
            .orEmpty()
        return out.ifBlank { null }
    }

    fun isValidFormat(username: String): Boolean = FORMAT.matches(username)

    /**
     * Canonical lowercased map key for a handle, or null for blank input.
     */
    fun key(raw: String?): String? = strip(raw)?.lowercase()
}
