package com.wellalix.app.data.ws

/** Статус присутствия пользователя. */
data class UserPresenceEvent(val userId: Long, val isOnline: Boolean, val lastSeen: String? = null)
