/*
 * Function value that forwards each call to ClipsViewModel.toggleYtCatsOpen.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class ToggleYtCatsOpenRef(
  private val receiver: ClipsViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.toggleYtCatsOpen()
  }
}
