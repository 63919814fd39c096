/*
 * A no-argument callback that calls clearPublishSuccess on the held view model.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class ClearPublishSuccessRef(private val receiver: ClipsViewModel) : Function0<Unit> {
    override fun invoke() = clear()
    fun clear() {
        receiver.clearPublishSuccess()
    }
}
