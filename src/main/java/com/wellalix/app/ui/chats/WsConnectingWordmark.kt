/*
 * Shows the brand wordmark, and switches to a connecting variant with a caption while the shared
 * connecting flag is true.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.components.QchatBrandWordmark

internal class WsConnectingWordmark(
    private val wsConnecting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // While connecting, the wordmark shrinks from 24 to 22 sp, and a small bold caption sits
        // beneath it in a Column.
        if (wsConnecting.value) {
            Column {
                QchatBrandWordmark(fontSize = 22.sp, connecting = true)
                Text("Соединение…", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            QchatBrandWordmark(fontSize = 24.sp)
        }
    }
}
