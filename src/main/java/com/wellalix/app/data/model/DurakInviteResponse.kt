package com.wellalix.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Ответ на приглашение в игру «Дурак»: комната и сообщение в чате, оба необязательны.
 */
@Serializable
data class DurakInviteResponse(
    val room: JsonObject? = null,
    val message: MessageDto? = null,
)
