/*
 * Calls the view model's refreshFeed unless the section is films, music or radio. The section is
 * read at call time.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.State

internal class RefreshFeedUnlessMediaSection(
  private val viewModel: ClipsViewModel,
  private val stateDelegate: State<ClipsUiState>,
) : () -> Unit {
  override fun invoke() {
    val sec = stateDelegate.value.section
    if (sec == "films" || sec == "music" || sec == "radio") return
    viewModel.refreshFeed()
  }
}
