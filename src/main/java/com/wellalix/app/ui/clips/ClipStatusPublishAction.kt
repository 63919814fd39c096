/*
 * Publishes the caption the shared state holds when invoked, not the value it held when this
 * action was built.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class ClipStatusPublishAction(
    private val onPublish: (String) -> Unit,
    private val caption: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onPublish(caption.value)
    }
}
