/*
 * Room entity for one row of the messages table, keyed by message id; chatId links it to its chat.
 */
package com.wellalix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class CachedMessage(
    @PrimaryKey val id: Long,
    val chatId: Long,
    val senderId: Long,
    val type: String,
    val body: String,
    val mediaUrl: String?,
    val replyToId: Long?,
    val createdAt: String,
    val senderName: String?,
    val payloadJson: String? = null,
)
