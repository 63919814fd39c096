/*
 * Function value that forwards each call to ClipsViewModel.toggleYtRegionOpen.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class ToggleYtRegionOpenRef(
  private val receiver: ClipsViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.toggleYtRegionOpen()
  }
}
