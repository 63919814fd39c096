package com.wellalix.app.data.local

/**
 * Granular notification preferences. Mentions-only is off and every
 * sound and vibration switch is on by default.
 */
data class NotificationPrefs(
  val enabled: Boolean = true,
  val preview: Boolean = true,
  val privateEnabled: Boolean = true,
  val groupsEnabled: Boolean = true,
  val mentionsOnly: Boolean = false,
  val soundMessages: Boolean = true,
  val soundGroups: Boolean = true,
  val soundCalls: Boolean = true,
  val vibrationMessages: Boolean = true,
  val vibrationCalls: Boolean = true,
  val callRingtoneId: String = "ios",
  val messageSoundId: String = "ios",
) {
  // Alias of soundMessages.
  val sound: Boolean get() = soundMessages
  // Alias of vibrationMessages.
  val vibration: Boolean get() = vibrationMessages
}
