/*
 * Maps a grid index to a content type by applying the function to that list item.
 */
package com.wellalix.app.ui.clips

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ChannelItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
