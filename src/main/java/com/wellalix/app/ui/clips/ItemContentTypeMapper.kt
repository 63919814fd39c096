package com.wellalix.app.ui.clips

/**
 * Reduce un `contentType` definido sobre el item (`(T) -> Any?`) a una
 * [Function1] sobre el índice, resolviendo primero el item en [items].
 */
class ItemContentTypeMapper(
    private val contentType: Function1<@kotlin.ParameterName(name = "item") Any?, Any?>?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Use only when a content type function was given, with an index inside items.
     */
    override fun invoke(i: Int): Any? = contentType!!.invoke(items[i])
}
