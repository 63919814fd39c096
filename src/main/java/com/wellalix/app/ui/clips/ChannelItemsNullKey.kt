/*
 * Returns null as the key for every item passed in.
 */
package com.wellalix.app.ui.clips

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object ChannelItemsNullKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?) = null
}
