package com.wellalix.app.media

/** Один номер телефона на устройстве Android. */
data class DeviceContactPhone(val displayName: String, val phone: String)
