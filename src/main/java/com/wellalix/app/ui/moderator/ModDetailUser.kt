/*
 * Immutable user row data: id, display name, subtitle, optional count defaulting null.
 */
package com.wellalix.app.ui.moderator

internal data class ModDetailUser(val id: Long, val displayName: String, val subtitle: String, val count: String? = null)
