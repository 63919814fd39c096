/*
 * Composable content that shows setup.otpauthUri as 12sp text in the theme's secondary color,
 * using the TotpSetupResponse given at construction.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.TotpSetupResponse

class TotpUriTextContent(private val setup: TotpSetupResponse) {
    @Composable
    operator fun invoke() {
        Text(setup.otpauthUri, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
    }
}
