/*
 * Navigation options that reuse a matching top destination instead of stacking a copy.
 */
package com.wellalix.app.ui

import androidx.navigation.NavOptionsBuilder

internal object OpenChatFromStackOptions : (NavOptionsBuilder) -> Unit {
  override fun invoke(builder: NavOptionsBuilder) {
    builder.launchSingleTop = true
  }
}
