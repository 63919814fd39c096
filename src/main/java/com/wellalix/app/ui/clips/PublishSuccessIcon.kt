/*
 * Draws a 48dp check-circle icon in the brand accent color, with no content description.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.wellalix.app.ui.theme.brandAccent

internal object PublishSuccessIcon {

    @Composable
    fun invoke() {
        // The arguments are positional, in the order image vector, content description, modifier,
        // then tint.
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(48.dp), brandAccent)
    }
}
