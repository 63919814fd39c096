/*
 * Forwards each finished text change to listener as a String, or an empty string for null. Callers
 * set suppress around their own edits so those edits are not echoed back.
 */
package com.wellalix.app.ui.components

import android.text.Editable
import android.text.TextWatcher

internal class CeTextWatcher : TextWatcher {
    var suppress = false
    var listener: ((String) -> Unit)? = null
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        if (suppress) return
        listener?.invoke(s?.toString() ?: "")
    }
}
