/*
 * Copies each raw string passed to this callback into broadcastTargetId, unparsed; AnnounceAction
 * parses it later.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class BroadcastTargetIdSetter(
  private val broadcastTargetId: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    broadcastTargetId.value = it
  }
}
