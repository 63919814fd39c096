/*
 * Function value that forwards each order to ClipsViewModel.setYtSearchOrder unchanged.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class SetYtSearchOrderRef(
  private val receiver: ClipsViewModel,
) : (String) -> Unit {
  override fun invoke(order: String) {
    receiver.setYtSearchOrder(order)
  }
}
