/*
 * Keys each peer by its id, so peers with equal ids share a key.
 */
package com.wellalix.app.ui.stars

internal object StarsGiftSheetPeerKey : (StarsGiftPeer) -> Any {
    override fun invoke(peer: StarsGiftPeer): Any {
        return peer.id
    }
}
