/*
 * Shows the gifts a user has received in a bottom sheet and loads them again whenever userId
 * changes. On one's own profile each row is tappable and sends a pin request; the server's reply
 * replaces the whole list, so the "на профиле" marker always reflects the server's answer, not a
 * local toggle. Failures from either request are shown through ApiErrors.message on the error
 * line.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.PinGiftRequest
import com.wellalix.app.data.model.UserGiftsResponse
import kotlinx.coroutines.launch

/**
 * The gifts a user has received. On one's own profile ([isSelf]) a tap pins that gift to the
 * profile, and a tap on the pinned one unpins it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GiftsGallerySheet(api: QchatApi, userId: Long, isSelf: Boolean, ownerName: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var gifts by remember { mutableStateOf<UserGiftsResponse?>(null) }
    var error by remember { mutableStateOf("") }
    // The effect is keyed on userId only, so a change of isSelf alone does not reload. isSelf
    // chooses between the own-gifts endpoint and the per-user one.
    LaunchedEffect(userId) {
        runCatching { if (isSelf) api.myGifts() else api.userGifts(userId) }
            .onSuccess { gifts = it }.onFailure { error = ApiErrors.message(it) }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            Text("Подарки · $ownerName", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            val list = gifts?.gifts.orEmpty()
            // The empty-state text needs a loaded response. While loading, or after a failed load,
            // gifts is null and the sheet shows neither rows nor that text.
            if (gifts != null && list.isEmpty()) Text("Подарков пока нет", color = MaterialTheme.colorScheme.secondary)
            list.forEach { g ->
                Text(
                    "${g.emoji} ${g.title}" + if (g.isPinned) " · на профиле" else "",
                    Modifier.fillMaxWidth().clickable(enabled = isSelf) {
                        scope.launch {
                            // A tap on the pinned gift sends a null id, which unpins it. A tap on
                            // any other gift sends that gift's id.
                            runCatching { api.pinGift(PinGiftRequest(if (g.isPinned) null else g.id)) }
                                .onSuccess { gifts = it }.onFailure { error = ApiErrors.message(it) }
                        }
                    }.padding(vertical = 8.dp),
                )
            }
        }
    }
}
