/*
 * Function value that forwards each group to ClipsViewModel.setTvGroup.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class SetTvGroupRef(
  private val receiver: ClipsViewModel,
) : (String) -> Unit {
  override fun invoke(group: String) {
    receiver.setTvGroup(group)
  }
}
