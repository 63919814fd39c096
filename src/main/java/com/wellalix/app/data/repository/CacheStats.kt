/*
 * Holds byte totals and a message count; cacheBytes defaults to zero when not given.
 */
package com.wellalix.app.data.repository

data class CacheStats(
    val messagesBytes: Long,
    val mediaBytes: Long,
    val cacheBytes: Long = 0L,
    val messageCount: Int,
)
