/*
 * Supplies a stateless key function that maps every item, including null, to null.
 */
package com.wellalix.app.ui.components

private object DefaultItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
