/*
 * Maps each GifItem to its id, typed as Any?.
 */
package com.wellalix.app.ui.components

import com.wellalix.app.data.gif.GifItem

private object GifItemIdSelector : (GifItem) -> Any? {
    override fun invoke(it: GifItem): Any? {
        return it.id
    }
}
