/*
 * Content-type function that returns null for every peer, whatever its fields.
 */
package com.wellalix.app.ui.stars

object StarsGiftSheetNullContentType : (StarsGiftPeer) -> Nothing? {
    override fun invoke(peer: StarsGiftPeer): Nothing? {
        return null
    }
}
