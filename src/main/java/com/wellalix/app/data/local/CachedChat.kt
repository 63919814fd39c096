/*
 * Room entity for one chat row in cached_chats, keyed by chat id. memberNames is required text,
 * while title, the last-message fields and payloadJson may be null.
 */
package com.wellalix.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_chats")
data class CachedChat(
    @PrimaryKey val id: Long,
    val type: String,
    val title: String?,
    val lastMessageBody: String?,
    /** Stored as lastMessageAt, the column ChatDao orders by. */
    @ColumnInfo(name = "lastMessageAt") val lastMessageTime: String?,
    val unreadCount: Int,
    val memberNames: String,
    val payloadJson: String? = null,
)
