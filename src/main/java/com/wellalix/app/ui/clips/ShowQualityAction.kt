package com.wellalix.app.ui.clips

private class ShowQualityAction(
  private val viewModel: ClipsViewModel,
) : () -> Unit {
  /**
   * Always passes true; this action never clears the quality flag.
   */
  override fun invoke() {
    viewModel.setShowQuality(true)
  }
}
