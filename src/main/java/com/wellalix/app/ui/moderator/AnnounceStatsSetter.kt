/*
 * Copies each string passed to this callback into the shared announceStats state.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class AnnounceStatsSetter(
  private val announceStats: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(s: String) {
    announceStats.value = s
  }
}
