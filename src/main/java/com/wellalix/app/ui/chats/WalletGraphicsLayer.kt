/*
 * Applies one shared scale value to both axes of a graphics layer, so width and height stay in
 * proportion.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class WalletGraphicsLayer(
    private val walletScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(gScope: GraphicsLayerScope) {
        gScope.scaleX = walletScale.value
        gScope.scaleY = walletScale.value
    }
}
