/*
 * Function value that forwards each region to ClipsViewModel.setYtRegion.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class SetYtRegionRef(
  private val receiver: ClipsViewModel,
) : (String) -> Unit {
  override fun invoke(region: String) {
    receiver.setYtRegion(region)
  }
}
