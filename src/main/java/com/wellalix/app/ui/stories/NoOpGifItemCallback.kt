/*
 * A GIF item callback that does nothing with the item it receives.
 */
package com.wellalix.app.ui.stories

import com.wellalix.app.data.gif.GifItem

internal object NoOpGifItemCallback : (GifItem) -> Unit {
    override fun invoke(item: GifItem) = Unit
}
