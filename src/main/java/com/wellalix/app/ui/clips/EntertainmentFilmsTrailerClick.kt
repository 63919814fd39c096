/*
 * A click handler that puts a non-blank trailer into trailerId for whatever observes it, and
 * otherwise only shows a fixed message.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class EntertainmentFilmsTrailerClick(
    private val trailer: String?,
    private val onToast: (String) -> Unit,
    private val trailerId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        if (!trailer.isNullOrBlank()) {
            trailerId.value = trailer
        } else {
            onToast("\u0422\u0440\u0435\u0439\u043b\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d")
        }
    }
}
