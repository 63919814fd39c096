package com.wellalix.app.ui.clips

import kotlin.Unit

/**
 * Bound one-argument reference to setTvGroup; the receiver must be a ClipsViewModel.
 */
internal class SetTvGroupRef(
  private val receiver: Any,
) : (String) -> Unit {
  override fun invoke(group: String) {
    (receiver as ClipsViewModel).setTvGroup(group)
  }
}
