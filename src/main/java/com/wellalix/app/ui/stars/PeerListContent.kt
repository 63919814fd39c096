/*
 * Fills a lazy list with one row per peer in peersState, each wired to a click handler that shares
 * the selection and query states.
 */
package com.wellalix.app.ui.stars

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PeerListContent(
  private val peersState: MutableState<List<StarsGiftPeer>>,
  private val selectedState: MutableState<StarsGiftPeer?>,
  private val queryState: MutableState<String>,
) : (LazyListScope) -> Unit {
  override fun invoke(listScope: LazyListScope) {
    val peers = peersState.value
    listScope.items(
      count = peers.size,
      key = { i -> StarsGiftSheetPeerKey(peers[i]) },
      contentType = { _ -> null },
    ) { idx ->
      val peer = peers[idx]
      // Matches by id, not by object, so a re-fetched peer with the same id stays highlighted, and
      // a null selection highlights no row.
      val selected = (selectedState.value?.id == peer.id)
      PeerRow(
        peer = peer,
        selected = selected,
        onClick = remember(peer) { StarsGiftSheetPeerPick(peer, selectedState, queryState) },
      )
    }
  }
}
