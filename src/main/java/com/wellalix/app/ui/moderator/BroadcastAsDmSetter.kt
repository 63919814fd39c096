/*
 * Copies each Boolean passed to this callback into the shared broadcastAsDm state.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class BroadcastAsDmSetter(
  private val broadcastAsDm: MutableState<Boolean>,
) : (Boolean) -> Unit {
  override fun invoke(it: Boolean) {
    broadcastAsDm.value = it
  }
}
