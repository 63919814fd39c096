/*
 * Builds the bottom sheet that sends a catalog gift to one peer. All screen state lives in
 * remembered MutableStates that the helper actions (category select, grid builder, note and flag
 * setters, send action) read and write directly. The catalog starts as the bundled list and is
 * replaced once the network catalog arrives. The same celebration state is handed to
 * GiftSendAction, and while it holds a gift the sheet shows only the confirmation with its two
 * buttons.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.imageLoader
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.GiftCatalogItemDto

/**
 * Sends a catalog gift to [peerId]: the shop's catalog (GET gifts/catalog, merged with the bundled
 * one) by category, an optional note and the anonymous switch; after the send it offers the chat
 * the gift went to.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GiftSendSheet(api: QchatApi, peerId: Long, peerName: String, onDismiss: () -> Unit, onOpenChat: () -> Unit) {
    val scope = rememberCoroutineScope()
    // mergeGiftCatalog(emptyList()) gives the bundled-only catalog, and the next two lines call
    // first() on it, which throws if that list is ever empty.
    val catalog = remember { mutableStateOf(mergeGiftCatalog(emptyList())) }
    val category = remember { mutableStateOf(giftCategoryId(catalog.value.first().key)) }
    val selected = remember { mutableStateOf(catalog.value.first().key) }
    val anonymous = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val celebration = remember { mutableStateOf<GiftCatalogItemDto?>(null) }
    LaunchedEffect(Unit) {
        // runCatching swallows a failed request, so the bundled catalog stays in place and no
        // error is shown.
        runCatching { api.giftCatalog() }.onSuccess { fromApi ->
            catalog.value = mergeGiftCatalog(fromApi)
            // Moves to the category of the server's first gift through the same action a chip tap
            // uses; the trailing () runs that action at once. An empty server list leaves the
            // category and selection unchanged.
            fromApi.firstOrNull()?.let { giftCategorySelectAction(giftCategoryId(it.key), category, catalog, selected)() }
        }
    }
    // The preloader is given the whole current catalog and the context's Coil image loader, so it
    // runs again when the merged catalog replaces the bundled one.
    GiftAnimationPreloader(catalog.value, LocalContext.current.imageLoader)
    // remember has no keys, so the action keeps the api, peerId and scope from the first
    // composition. It holds the MutableState objects themselves, which never change, so later
    // edits to the selection, note and switch still reach it.
    val send = remember { GiftSendAction(scope, busy, error, api, peerId, selected, anonymous, note, giftCelebrationEmptyAction, catalog, celebration) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A non-null celebration switches the sheet to the confirmation view.
            val sent = celebration.value
            if (sent != null) {
                Text("${sent.emoji} ${sent.title} — подарок отправлен: $peerName", fontWeight = FontWeight.Bold)
                Row {
                    TextButton(onClick = onOpenChat) { Text("Открыть чат") }
                    TextButton(onClick = onDismiss) { Text("Готово") }
                }
                // Ends the column's content early, so the picker, note field and send button are
                // not drawn under the confirmation.
                return@Column
            }
            Text("Подарок · $peerName", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Only categories that have at least one gift get a chip, and they follow
            // GIFT_CATEGORY_ORDER. A category id missing from that order gets no chip even when
            // gifts use it.
            val present = catalog.value.map { giftCategoryId(it.key) }.toSet()
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(GIFT_CATEGORY_ORDER.filter { it in present }) { id ->
                    FilterChip(
                        selected = category.value == id,
                        onClick = giftCategorySelectAction(id, category, catalog, selected),
                        label = { Text(giftCategoryTabLabel(id).ifBlank { id }) },
                    )
                }
            }
            // The grid holds only gifts whose category id equals the selected one. Its height is
            // capped at 360dp, so a long category scrolls inside the sheet.
            LazyVerticalGrid(
                GridCells.Fixed(3),
                Modifier.fillMaxWidth().heightIn(max = 360.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = giftSendSheetGrid(catalog.value.filter { giftCategoryId(it.key) == category.value }, selected),
            )
            OutlinedTextField(note.value, giftSendSheetNoteSetter(note), Modifier.fillMaxWidth(), label = { Text("Подпись") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Анонимно", Modifier.weight(1f))
                Switch(anonymous.value, giftSendSheetFlagSetter(anonymous))
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is enabled only while a gift key is selected and busy is false. busy is
            // the same state handed to GiftSendAction and GiftSendButtonLabel.
            Button(
                onClick = send, enabled = selected.value.isNotEmpty() && !busy.value,
                modifier = Modifier.fillMaxWidth(), content = GiftSendButtonLabel(busy).content,
            )
        }
    }
}
