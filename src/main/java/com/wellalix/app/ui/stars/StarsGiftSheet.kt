/*
 * Shows a modal bottom sheet for sending stars from the user's balance to another user. On open it
 * loads the user's contacts as candidate recipients, unless a locked recipient was passed in.
 * Typing in the recipient field runs a debounced search that replaces that list, and picking a row
 * sets the recipient. The send button checks the recipient and amount against the balance, then
 * calls the gift endpoint. While a send is in flight, the busy flag blocks every dismissal path:
 * scrim tap, close button, back/outside request, drag, and the end of the slide-out. The top-level
 * helpers repeat the sheet's local drag and search logic with the state passed in explicitly.
 */
package com.wellalix.app.ui.stars

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StarsGiftRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.resolveMediaUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Also used as the text colour on gold surfaces (the selected preset and the send button), so
 * changing it changes contrast there too.
 */
private val SheetBg = Color(0xFF0B1220)
private val Gold = Color(0xFFFBBF24)
private val GoldSoft = Color(0xFFFDE68A)
private val GlassBorder = Color.White.copy(alpha = 0.16f)

@Composable
fun StarsGiftSheet(
    api: QchatApi,
    balance: Int,
    prefillPeer: StarsGiftPeer? = null,
    lockPeer: Boolean = false,
    onDismiss: () -> Unit,
    onDone: (Int) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This is the value the send reads; it stays null until a row is tapped, unless a recipient
    // was passed in.
    var selected by remember { mutableStateOf(prefillPeer) }
    // Starts from the passed-in recipient: username "anna" gives "@anna", a blank username with
    // name "Anna" gives "Anna", and no recipient gives "".
    var query by remember {
        mutableStateOf(
            prefillPeer?.username?.ifBlank { null }?.let { "@$it" }
                ?: prefillPeer?.name.orEmpty(),
        )
    }
    // Kept as raw text and parsed with toIntOrNull both when drawing the presets and when sending,
    // so non-numeric input is only rejected at send time.
    var amountText by remember { mutableStateOf("10") }
    // Filled by the initial contacts load and by each search; it is deduplicated by id before it
    // is stored, because the list below uses id as its item key.
    var peers by remember { mutableStateOf<List<StarsGiftPeer>>(emptyList()) }
    // When true, this disables every way of closing the sheet, the drag gesture, and the send
    // button, and it switches the button label.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Holds the pending debounced search so that each new keystroke can cancel the previous one
    // before it reaches the network.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    // A negative balance counts as 0, so every preset is disabled and any positive amount fails
    // the balance check.
    val bal = balance.coerceAtLeast(0)
    // A preset can only be tapped when it does not exceed the clamped balance.
    val presets = listOf(10, 50, 100, 250, 500)

    // Keyed on Unit, so this runs once when the sheet enters composition. With a locked, prefilled
    // recipient there is no list to show, so it skips loading.
    LaunchedEffect(Unit) {
        if (lockPeer && prefillPeer != null) return@LaunchedEffect
        // On failure the list stays empty; no error text is shown for it.
        runCatching { api.getContacts() }.onSuccess { contacts ->
            peers = contacts.map { it.toGiftPeer() }.distinctBy { it.id }.take(40)
        }
    }

    // Debounces input: each call cancels the previous job, so only the last keystroke within 280
    // ms reaches the API.
    fun runSearch(q: String) {
        searchJob.value?.cancel()
        searchJob.value = scope.launch {
            delay(280)
            // Example: " @an " becomes "an" and searches users, while "@a" becomes "a", which is
            // shorter than 2 characters, so contacts are loaded instead.
            val needle = q.trim().removePrefix("@")
            runCatching {
                // A failed request leaves the previous peers list in place.
                if (needle.length >= 2) api.searchUsers(needle) else api.getContacts()
            }.onSuccess { list ->
                peers = list.map { it.toGiftPeer() }.distinctBy { it.id }.take(40)
            }
        }
    }

    val density = LocalDensity.current
    // A release past this distance closes the sheet; at density 3 that is 360 px.
    val dismissThresholdPx = with(density) { 120.dp.toPx() }
    // The vertical offset of the sheet in pixels; 0 is its resting position, and positive values
    // move it down.
    val dragOffset = remember { Animatable(0f) }

    fun snapBack() {
        scope.launch { dragOffset.animateTo(0f, animationSpec = tween(180)) }
    }

    // Slides the sheet to 480 dp (1440 px at density 3) over 160 ms before closing. busy is read
    // after the slide, so a send started during it keeps the sheet open.
    fun finishDismiss() {
        scope.launch {
            dragOffset.animateTo(
                targetValue = with(density) { 480.dp.toPx() },
                animationSpec = tween(durationMillis = 160),
            )
            if (!busy) onDismiss()
        }
    }

    // Remembered per onDismiss; it reads busy when it is called, so back or outside requests are
    // ignored during a send.
    val requestDismiss = remember(onDismiss) {
        {
            if (!busy) onDismiss()
        }
    }

    // Turning off the platform default width lets the sheet span the full screen width.
    Dialog(
        onDismissRequest = requestDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(enabled = !busy) { onDismiss() },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Offset comes before clip and background so that the whole painted sheet moves with
            // the drag. The empty, indication-free clickable consumes taps on the sheet so they do
            // not fall through to the backdrop's dismiss. pointerInput is keyed on busy, so the
            // gesture block restarts when busy changes.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, dragOffset.value.roundToInt()) }
                    .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFF152033), SheetBg)))
                    .border(0.5.dp, GlassBorder, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {}
                    .pointerInput(busy) {
                        // During a send the block ends without installing a drag detector, so the
                        // sheet cannot be dragged.
                        if (busy) return@pointerInput
                        // Each drag delta is added to the current offset and clamped at 0, so
                        // dragging upward never lifts the sheet above its resting place.
                        detectVerticalDragGestures(
                            onVerticalDrag = { _, dy ->
                                val y = (dragOffset.value + dy).coerceAtLeast(0f)
                                scope.launch { dragOffset.snapTo(y) }
                            },
                            onDragEnd = {
                                if (dragOffset.value > dismissThresholdPx) {
                                    // Released below the threshold, for example 400 px against 360
                                    // px: the sheet slides out and closes.
                                    finishDismiss()
                                } else {
                                    // Released above the threshold: the sheet animates back to
                                    // offset 0 over 180 ms.
                                    snapBack()
                                }
                            },
                            onDragCancel = {
                                snapBack()
                            },
                        )
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .padding(bottom = 18.dp)
                    .zIndex(1f),
            ) {
                // A small visual handle; the drag works anywhere on the sheet, not only here.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(40.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(Color.White.copy(alpha = 0.22f)),
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StarsGoldIcon(size = 22.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "Подарить ★",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f),
                    )
                    // Ignored while busy, like the other close paths.
                    TextButton(
                        onClick = {
                            if (!busy) {
                                onDismiss()
                            }
                        }
                    ) {
                        Text("✕", color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp)
                    }
                }
                // Shows the clamped balance, the same value the presets and the send check use.
                Text(
                    text = "Баланс: ${bal}★",
                    color = GoldSoft.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                )

                Text("Кому", color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // Disabled when the recipient is locked, which is why giftFieldColors sets the
                // disabled colours.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        if (!lockPeer) {
                            query = it
                            // Editing the text drops the current choice, so a send cannot go to a
                            // recipient that no longer matches the field.
                            selected = null
                            runSearch(it)
                        }
                    },
                    enabled = !lockPeer,
                    placeholder = { Text("Поиск по нику или имени") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = giftFieldColors(),
                )
                // In locked mode there is no list; only the fixed recipient row is shown.
                if (!lockPeer) {
                    Spacer(Modifier.height(8.dp))
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 180.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Item keys must be unique in a lazy list, which the distinctBy(id)
                        // applied before storing peers ensures.
                        items(peers, key = { it.id }) { peer ->
                            PeerRow(
                                peer = peer,
                                selected = selected?.id == peer.id,
                                onClick = {
                                    selected = peer
                                    query = if (peer.username.isNotBlank()) "@${peer.username}" else peer.name
                                },
                            )
                        }
                    }
                } else if (selected != null) {
                    Spacer(Modifier.height(8.dp))
                    // The !! is needed because a delegated var cannot be smart-cast; the branch
                    // condition has already checked it is non-null.
                    PeerRow(peer = selected!!, selected = true, onClick = {})
                }

                Spacer(Modifier.height(12.dp))
                Text("Сколько ★", color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // The number keyboard only shapes input; any text can still arrive here, for
                // example by pasting.
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    leadingIcon = { StarsGoldIcon(size = 18.dp) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = giftFieldColors(),
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    presets.forEach { preset ->
                        val ok = preset <= bal
                        // Compares the parsed number, so typing "050" highlights the 50 preset.
                        val isSelected = amountText.toIntOrNull() == preset
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .then(
                                    if (isSelected) {
                                        Modifier.background(Brush.linearGradient(listOf(GoldSoft, Gold)))
                                    } else {
                                        Modifier
                                            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                                            .background(Color.White.copy(alpha = 0.06f))
                                    },
                                )
                                .clickable(enabled = ok) { amountText = preset.toString() }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = preset.toString(),
                                color = when {
                                    // A disabled preset gets the dim colour first, even if the
                                    // typed amount matches it.
                                    !ok -> Color.White.copy(alpha = 0.28f)
                                    isSelected -> SheetBg
                                    else -> Color.White
                                },
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // Cleared at the start of each send attempt, so only the latest failure is shown.
                if (err != null) {
                    Text(
                        text = err!!,
                        color = Color(0xFFF87171),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.linearGradient(listOf(GoldSoft, Gold)))
                        .clickable(enabled = !busy) {
                            // Runs in the sheet's scope so that the network call can suspend; each
                            // check below sets one error and stops.
                            scope.launch {
                                err = null
                                val peer = selected
                                val starsVal = amountText.toIntOrNull()
                                // Checks run in order: recipient, then amount, then balance. "abc"
                                // or a number too large for Int parses to null and gets the
                                // minimum-1 message, and 300 against a balance of 120 gets the
                                // not-enough message.
                                when {
                                    peer == null -> err = "Выберите получателя"
                                    starsVal == null || starsVal <= 0 -> err = "Минимум 1★"
                                    starsVal > bal -> err = "Не хватает ★"
                                    else -> {
                                        // Set before the call so that dismissal, dragging and a
                                        // second tap are all blocked until the call returns.
                                        busy = true
                                        // The gift is sent with a blank client key. Any exception
                                        // becomes the error text, or a generic text when the
                                        // exception has no message.
                                        runCatching { api.starsGift(StarsGiftRequest(peer.id, starsVal, "")) }
                                            .onSuccess {
                                                Toast.makeText(context, "Подарок отправлен", Toast.LENGTH_SHORT).show()
                                                onDone(starsVal)
                                                // Called while busy is still true; this direct call
                                                // closes the sheet without the busy check.
                                                onDismiss()
                                            }
                                            .onFailure { err = it.message ?: "Не удалось отправить" }
                                        // Reached after both success and failure; on failure it
                                        // re-enables the button so the user can retry.
                                        busy = false
                                    }
                                }
                            }
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label switches while a request is in flight.
                    Text(
                        text = if (busy) "Отправка…" else "Подарить ★",
                        color = SheetBg,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
    }
}

/**
 * One selectable recipient row: an avatar or initial, the name, and a secondary line. A selected
 * row gets a gold border and tint. In locked mode the caller passes a no-op click.
 */
@Composable
internal fun PeerRow(
    peer: StarsGiftPeer,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .then(
                if (selected) {
                    Modifier
                        .border(1.dp, Gold.copy(alpha = 0.55f), shape)
                        .background(Gold.copy(alpha = 0.12f))
                } else {
                    Modifier.background(Color.White.copy(alpha = 0.05f))
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFF1E293B)),
            contentAlignment = Alignment.Center,
        ) {
            // Whatever resolveMediaUrl returns is loaded as the image when it is non-blank.
            val url = resolveMediaUrl(peer.avatarUrl)
            if (!url.isNullOrBlank()) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Falls back to the first letter of the name, uppercased; an empty name leaves the
                // circle blank.
                Text(peer.name.take(1).uppercase(), color = GoldSoft, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(peer.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Shows "@username" when there is one, otherwise "id 42" for a user with id 42.
            Text(
                if (peer.username.isNotBlank()) "@${peer.username}" else "id ${peer.id}",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Shared by both text fields so that the recipient and amount inputs look the same in enabled and
 * locked states.
 */
@Composable
private fun giftFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    disabledTextColor = Color.White.copy(alpha = 0.75f),
    focusedContainerColor = Color.White.copy(alpha = 0.06f),
    unfocusedContainerColor = Color.White.copy(alpha = 0.04f),
    disabledContainerColor = Color.White.copy(alpha = 0.04f),
    cursorColor = Gold,
    focusedBorderColor = Gold.copy(alpha = 0.65f),
    unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
    disabledBorderColor = Color.White.copy(alpha = 0.12f),
    focusedLabelColor = GoldSoft,
    unfocusedLabelColor = Color.White.copy(alpha = 0.45f),
)

private fun UserDto.toGiftPeer(): StarsGiftPeer = StarsGiftPeer(
    id = id,
    name = displayName.ifBlank { username ?: "id $id" },
    username = (username ?: "").removePrefix("@"),
    avatarUrl = avatarUrl,
    avatarFrame = avatarFrame,
)

/** Springs a dragged sheet back to its resting place. */
internal fun snapBack(scope: CoroutineScope, offsetY: Animatable<Float, AnimationVector1D>) {
    scope.launch { offsetY.animateTo(0f, animationSpec = tween(180)) }
}

/**
 * Slides a sheet 480 dp down over 160 ms, then dismisses it; with [busyState] given, a send that
 * started during the slide keeps it open.
 */
internal fun finishDismiss(
    scope: CoroutineScope,
    offsetY: Animatable<Float, AnimationVector1D>,
    density: Density,
    onDismiss: () -> Unit,
    busyState: MutableState<Boolean>? = null,
) {
    // The offset keeps whatever value the slide reached; it is not reset after dismissal.
    scope.launch {
        offsetY.animateTo(with(density) { 480.dp.toPx() }, animationSpec = tween(durationMillis = 160))
        // With no busyState, null != true holds, so it always dismisses after the slide.
        if (busyState?.value != true) onDismiss()
    }
}

/** The gift sheet's debounced peer search (as its local runSearch), for the split handlers that hold its state. */
internal fun runSearch(
    scope: CoroutineScope,
    searchJobState: MutableState<Job?>,
    api: QchatApi,
    peersState: MutableState<List<StarsGiftPeer>>,
    q: String,
) {
    // Cancelling the stored job makes only the call made within the last 280 ms reach the API.
    searchJobState.value?.cancel()
    searchJobState.value = scope.launch {
        delay(280)
        // The same rule as in the sheet: a needle of 2 or more characters searches users, and a
        // shorter one reloads contacts.
        val needle = q.trim().removePrefix("@")
        // On success the list is mapped, deduplicated by id and capped at 40 entries before it is
        // stored; on failure peersState keeps its old value.
        runCatching { if (needle.length >= 2) api.searchUsers(needle) else api.getContacts() }
            .onSuccess { list -> peersState.value = list.map { it.toGiftPeer() }.distinctBy { it.id }.take(40) }
    }
}
