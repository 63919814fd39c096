/*
 * Forwards a possibly null id to goNext and skips the call when the id is null.
 */
package com.wellalix.app.ui.clips

internal class RelatedNextAction(
    private val goNext: (String) -> Unit,
) : (String?) -> Unit {
    override fun invoke(nid: String?) {
        if (nid != null) goNext(nid)
    }
}
