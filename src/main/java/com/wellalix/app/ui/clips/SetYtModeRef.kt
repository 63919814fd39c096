/*
 * Function value that forwards each mode to ClipsViewModel.setYtMode.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class SetYtModeRef(
  private val receiver: ClipsViewModel,
) : (String) -> Unit {
  override fun invoke(mode: String) {
    receiver.setYtMode(mode)
  }
}
