/*
 * Function value that forwards each category to ClipsViewModel.setYtCategory unchanged.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class SetYtCategoryRef(
  private val receiver: ClipsViewModel,
) : (String) -> Unit {
  override fun invoke(category: String) {
    receiver.setYtCategory(category)
  }
}
