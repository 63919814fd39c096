/*
 * A no-argument callback that calls publishToStatus on the held view model with an empty string
 * and null.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class PublishToStatusAction(private val viewModel: ClipsViewModel) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = publish()
    fun publish() {
        viewModel.publishToStatus("", null)
    }
}
