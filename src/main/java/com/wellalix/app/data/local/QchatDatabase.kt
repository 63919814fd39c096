package com.wellalix.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database with the chat, message and pending DAOs.
 */
@Database(entities = [CachedChat::class, CachedMessage::class, PendingOutgoing::class], version = 1, exportSchema = false)
abstract class QchatDatabase : RoomDatabase() {
    /**
     * Callers reach each DAO through these accessors on the database instance.
     */
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
    abstract fun pendingDao(): PendingDao
}
