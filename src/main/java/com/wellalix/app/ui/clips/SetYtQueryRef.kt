/*
 * Function value that forwards each query to ClipsViewModel.setYtQuery.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class SetYtQueryRef(
  private val receiver: ClipsViewModel,
) : (String) -> Unit {
  override fun invoke(query: String) {
    receiver.setYtQuery(query)
  }
}
