/*
 * Adapts an index-based lookup: the incoming value is cast to Number and truncated to Int, and the
 * item at that index is passed to contentType.
 */
package com.wellalix.app.ui.chat

import kotlin.jvm.internal.Lambda

private class WallpaperItemContentType(

    private val contentType: (Any?) -> Any?,

    private val items: List<Any?>

) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * A non-Number argument throws ClassCastException, and an index outside items throws.
     */
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])

}
