/*
 * Outcome of an install attempt; corrupt marks a file rejected by validation.
 */
package com.wellalix.app.update

data class InstallResult(
    val ok: Boolean,
    val error: String? = null,
    val corrupt: Boolean = false,
)
