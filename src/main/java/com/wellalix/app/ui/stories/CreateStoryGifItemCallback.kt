package com.wellalix.app.ui.stories

import com.wellalix.app.data.gif.GifItem

/** Выбор GIF на этом экране ничего не делает. */
internal object CreateStoryGifItemCallback : (GifItem) -> Unit {
    /**
     * One shared stateless instance; invoking it changes no state.
     */
    override fun invoke(item: GifItem) {}
}
