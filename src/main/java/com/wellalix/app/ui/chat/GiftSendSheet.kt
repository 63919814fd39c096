package com.wellalix.app.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.GiftCatalogItemDto
import com.wellalix.app.ui.components.GlassCapsuleSheet

/**
 * Sends [peerName] a gift from the server's catalogue: pick one, optionally hide your name and add
 * a note (up to 120 characters). After the send the sheet closes and the chat with the peer, where
 * the gift arrives as a message, opens.
 */
@Composable
fun GiftSendSheet(
    api: QchatApi,
    peerId: Long,
    peerName: String,
    onDismiss: () -> Unit,
    onOpenChat: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val catalog = remember { mutableStateOf<List<GiftCatalogItemDto>>(emptyList()) }
    val selected = remember { mutableStateOf("") }
    val anonymous = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val celebration = remember { mutableStateOf<GiftCatalogItemDto?>(null) }
    LaunchedEffect(Unit) {
        runCatching { api.giftCatalog() }
            .onSuccess { list -> catalog.value = list; if (selected.value.isBlank()) selected.value = list.firstOrNull()?.key.orEmpty() }
            .onFailure { error.value = "Не удалось загрузить подарки" }
    }
    val send = GiftSendAction(
        scope, busy, error, api, peerId, selected, anonymous, note,
        { onDismiss(); onOpenChat() }, catalog, celebration,
    )
    GlassCapsuleSheet(onDismiss = onDismiss, title = "Подарок для $peerName") {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(catalog.value, key = { it.key }) { g ->
                val isSelected = selected.value == g.key
                OutlinedCard(
                    onClick = giftSelectItemAction(g, selected),
                    border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(g.emoji, style = MaterialTheme.typography.headlineSmall)
                        Text(g.title, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
                        if (g.starsCost > 0) Text("⭐ ${g.starsCost}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Анонимно", Modifier.weight(1f))
            Switch(checked = anonymous.value, onCheckedChange = giftSendSheetFlagSetter(anonymous))
        }
        OutlinedTextField(
            value = note.value,
            onValueChange = giftSendSheetNoteSetter(note),
            label = { Text("Подпись") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        Button(
            onClick = send,
            enabled = !busy.value && selected.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            content = GiftSendButtonLabel(busy).content,
        )
    }
}
