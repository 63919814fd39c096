/*
 * Function value that passes each message to ClipsViewModel.showToast.
 */
package com.wellalix.app.ui.clips

private class ShowToastAction(
  private val viewModel: ClipsViewModel,
) : (String) -> Unit {
  override fun invoke(msg: String) {
    viewModel.showToast(msg)
  }
}
