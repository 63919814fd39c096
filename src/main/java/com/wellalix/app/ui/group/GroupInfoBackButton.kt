/*
 * Draws a tappable back arrow whose click calls the supplied onBack lambda.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Back button drawn on a translucent dark circle over the header. */
@Composable
internal fun GroupInfoBackButton(onBack: () -> Unit) {
    // Padding comes before background in the chain, so the 4 dp start gap stays outside the 35%
    // black circle instead of being filled by it.
    IconButton(
        onClick = onBack,
        modifier = Modifier
            .padding(start = 4.dp)
            .background(Color.Black.copy(alpha = 0.35f), CircleShape)
    ) {
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }
}
