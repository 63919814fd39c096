/*
 * Function value that forwards each call to ClipsViewModel.runYtSearch.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class RunYtSearchRef(
  private val receiver: ClipsViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.runYtSearch()
  }
}
