/*
 * Trims a nullable string, turning null, empty or whitespace-only input into null.
 */
package com.wellalix.app.ui.stars

private val TrimmedNonBlank: (String?) -> String? = { s -> s?.trim()?.takeIf { it.isNotBlank() } }
