package com.wellalix.app.ui

import androidx.navigation.NavOptionsBuilder

// Leaves the navigation options at their defaults.
internal object PushOptions : (NavOptionsBuilder) -> Unit {
  /**
   * launchSingleTop stays false here, so repeated pushes add separate back stack entries.
   */
  override fun invoke(options: NavOptionsBuilder) = Unit
}
