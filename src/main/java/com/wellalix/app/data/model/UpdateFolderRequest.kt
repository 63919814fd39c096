/*
 * Serializable folder update whose name and list of chat ids both default to null, so either can
 * be omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFolderRequest(val name: String? = null, val chatIds: List<Long>? = null)
