/*
 * Story-opening options: a matching top destination is reused rather than pushed again.
 */
package com.wellalix.app.ui

import androidx.navigation.NavOptionsBuilder

internal object OpenStoryOptions : (NavOptionsBuilder) -> Unit {
  override fun invoke(builder: NavOptionsBuilder) {
    builder.launchSingleTop = true
  }
}
