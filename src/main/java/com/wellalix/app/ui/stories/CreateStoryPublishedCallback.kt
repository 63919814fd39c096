/*
 * Clears the success title first, then calls the onPublished callback given at construction.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class CreateStoryPublishedCallback(
    private val onPublished: () -> Unit,
    private val successTitle: MutableState<String?>,
    ) : () -> Unit {
        override fun invoke() {
            successTitle.value = null
            onPublished()
        }
    }
