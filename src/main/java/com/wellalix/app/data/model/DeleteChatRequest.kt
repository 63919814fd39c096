/*
 * Serializable request body with a single flag, forEveryone, that stays false unless set.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteChatRequest(val forEveryone: Boolean = false)
