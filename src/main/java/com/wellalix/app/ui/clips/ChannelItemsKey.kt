/*
 * Gives the key for a grid index by applying the key function to that item.
 */
package com.wellalix.app.ui.clips

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ChannelItemsKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
