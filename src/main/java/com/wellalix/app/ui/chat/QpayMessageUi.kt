/*
 * Renders QPay payment messages inside a chat and a dialog for composing a payment request, using
 * Jetpack Compose. The card picks its title and one action area from the message's status, kind,
 * qrc and whether the viewer sent it. It sends taps to the caller's onPay, onOpen or onCancel
 * callbacks and does no payment work itself. The dialog keeps amount, currency and note as local
 * remembered state, routes edits through QpayAmountFilter and QpayNoteFilter, and hands the values
 * to onSubmit through QpaySubmitAction. Both surfaces share one layered look: a cropped asset
 * image under a dark vertical gradient, with content on top.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage

/** QPay card shown in a chat message. */
@Composable
fun QpayMessageCard(
    info: QpayCardInfo,
    isMine: Boolean,
    onPay: () -> Unit,
    onOpen: () -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    // Accent colour reused for the border, the amount text and the filled action buttons, so
    // changing it here recolours all three together.
    val green = Color(0xFF22C55E)
    val shape = RoundedCornerShape(16.dp)
    // Children are drawn in order: image, then gradient overlay, then content. The Column sets the
    // Box's size, and the two matchParentSize layers stretch to it, so the card is exactly as tall
    // as its text and buttons. fillMaxWidth(0.85f) leaves a gap on the bubble's other side.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxWidth(0.85f)
            .clip(shape)
            .border(1.dp, green.copy(alpha = 0.4f), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Decorative backdrop loaded by Coil from the app's assets through the android_asset file
        // URI. A null contentDescription keeps screen readers from announcing it, and Crop fills
        // the card without distortion.
        AsyncImage(
            model = "file:///android_asset/qpay-hero-wallet.jpg",
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alignment = Alignment.Center,
        )
        // The overlay darkens the image toward the bottom so the light text and green amount stay
        // readable over any part of the picture.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF022C22).copy(alpha = 0.55f),
                            Color(0xFF0F172A).copy(alpha = 0.92f),
                        ),
                    ),
                ),
        )
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "QPAY",
                color = Color(0xFF86EFAC),
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp,
            )
            // A non-blank server title always wins; ifBlank also treats a whitespace-only title as
            // missing.
            val title = info.title.ifBlank {
                // Status is tested before kind, so a finished state overrides the type label. For
                // example, kind "request" with status "paid" shows "Запрос оплачен", not "Запрос
                // оплаты". Unknown kinds fall through to the generic label.
                when {
                    info.status == "cancelled" -> "Чек отменён"
                    info.status == "claimed" -> "Чек получен"
                    info.status == "paid" -> "Запрос оплачен"
                    info.kind == "request" -> "Запрос оплаты"
                    info.kind == "receipt" -> "Чек QPay"
                    else -> "Оплата QPay"
                }
            }
            Text(title, color = Color(0xFFECFDF5), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The amount text comes entirely from QpayMessageParser.formatAmount with the card's
            // amount and currency.
            Text(
                QpayMessageParser.formatAmount(info.amount, info.currency),
                color = green,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // The note is shown only when it has visible characters and is capped at three lines,
            // so a long note cannot stretch the card.
            if (info.note.isNotBlank()) {
                Text(info.note, color = Color(0xFFECFDF5).copy(alpha = 0.82f), fontSize = 13.sp, maxLines = 3)
            }

            // Both claimed and paid count as finished, so both get the same muted, open-only
            // button below.
            val done = info.status == "claimed" ||
                info.status == "paid"
            // The first matching branch wins, so the order is the rule. Cancelled beats
            // everything, finished states come next, and only then do kind and sender decide. A
            // receipt with a blank qrc, or a request sent by the viewer, ends in the else branch
            // and only offers onOpen.
            when {
                info.status == "cancelled" -> {
                    // A cancelled message only lets the viewer open QPay, using a grey button so
                    // it reads as inactive.
                    OutlinedButton(
                        onClick = onOpen,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF94A3B8)),
                    ) {
                        Icon(Icons.Default.AccountBalanceWallet, contentDescription = null, modifier = Modifier.height(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Открыть QPay", fontWeight = FontWeight.SemiBold)
                    }
                }
                done -> {
                    OutlinedButton(
                        onClick = onOpen,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF86EFAC)),
                    ) {
                        // The label tells the two finished states apart; the click still goes to
                        // onOpen in both cases.
                        Text(
                            if (info.status == "paid") "Оплачено" else "Получено ✓",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Only the recipient of a request gets the pay action; the sender of a request
                // sees the plain ticket button from the else branch.
                info.kind == "request" && !isMine -> {
                    Button(
                        onClick = onPay,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = green,
                            contentColor = Color(0xFF052E16),
                        ),
                    ) {
                        Icon(Icons.Default.Payment, contentDescription = null, modifier = Modifier.height(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Оплатить", fontWeight = FontWeight.Bold)
                    }
                }
                // The recipient of a receipt that carries a qrc gets a claim button. It reuses
                // onPay, so the caller must tell paying and claiming apart from the card's own
                // data.
                info.kind == "receipt" && info.qrc.isNotBlank() && !isMine -> {
                    Button(
                        onClick = onPay,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = green,
                            contentColor = Color(0xFF052E16),
                        ),
                    ) {
                        Icon(Icons.Default.AccountBalanceWallet, contentDescription = null, modifier = Modifier.height(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Получить", fontWeight = FontWeight.Bold)
                    }
                }
                // The sender of a receipt that carries a qrc sees the ticket button, plus a cancel
                // button when a handler is supplied.
                info.kind == "receipt" && info.qrc.isNotBlank() && isMine -> {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = onOpen,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFECFDF5)),
                        ) { Text("Тикет") }
                        // Passing no onCancel hides the cancel button entirely rather than showing
                        // a disabled one.
                        if (onCancel != null) {
                            Button(
                                onClick = onCancel,
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF7F1D1D),
                                    contentColor = Color(0xFFFEE2E2),
                                ),
                            ) {
                                Icon(Icons.Default.Cancel, contentDescription = null, modifier = Modifier.height(16.dp))
                                Spacer(Modifier.width(6.dp))
                                // The button text comes from QpayCancelRefundLabel rather than a
                                // literal string.
                                QpayCancelRefundLabel()
                            }
                        }
                    }
                }
                else -> {
                    // Fallback for every case not matched above; it only opens the ticket.
                    OutlinedButton(
                        onClick = onOpen,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFECFDF5)),
                    ) { Text("Тикет") }
                }
            }
        }
    }
}

/** Dialog for requesting a payment: amount, currency and an optional note. */
@Composable
fun QpayRequestPaymentDialog(
    onDismiss: () -> Unit,
    onSubmit: (amount: Double, currency: String, note: String) -> Unit,
    title: String = "Запросить оплату",
    submitLabel: String = "Отправить",
) {
    // Plain remember, not rememberSaveable, so the typed values reset whenever the dialog leaves
    // composition or the activity is recreated.
    val amount = remember { mutableStateOf("") }
    // Starts on rubles; the chips below only ever set this to "RUB" or "USDT".
    val currency = remember { mutableStateOf("RUB") }
    val note = remember { mutableStateOf("") }
    val green = Color(0xFF22C55E)
    val shape = RoundedCornerShape(20.dp)

    // Tapping outside or pressing back calls onDismiss; the caller must stop composing the dialog
    // for it to close.
    Dialog(onDismissRequest = onDismiss) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .border(1.dp, green.copy(alpha = 0.35f), shape),
        ) {
            // Same layered backdrop as the card, with a denser gradient so the input fields stay
            // legible.
            AsyncImage(
                model = "file:///android_asset/qpay-hero-wallet.jpg",
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xFF022C22).copy(alpha = 0.72f),
                                Color(0xFF0B1220).copy(alpha = 0.96f),
                            ),
                        ),
                    ),
            )
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title defaults to "Запросить оплату" but callers can reuse the dialog under
                // another heading and submit label.
                Text(title, color = Color(0xFFECFDF5), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The field keeps digits and decimal separators only (QpayAmountFilter).
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = QpayAmountFilter(amount),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Сумма") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFFECFDF5),
                        unfocusedTextColor = Color(0xFFECFDF5),
                        focusedContainerColor = Color.White.copy(alpha = 0.08f),
                        unfocusedContainerColor = Color.White.copy(alpha = 0.06f),
                        cursorColor = green,
                        focusedBorderColor = green,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.22f),
                        focusedLabelColor = Color(0xFF94A3B8),
                        unfocusedLabelColor = Color(0xFF94A3B8),
                    ),
                )
                // Each chip has weight 1f, so the two options split the row's width equally
                // whatever their label lengths.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    QpayCurrencyChip(
                        label = "₽ Рубли",
                        selected = currency.value == "RUB",
                        onClick = { currency.value = "RUB" },
                        modifier = Modifier.weight(1f),
                    )
                    QpayCurrencyChip(
                        label = "USDT",
                        selected = currency.value == "USDT",
                        onClick = { currency.value = "USDT" },
                        modifier = Modifier.weight(1f),
                    )
                }
                // The note is single-line and is written into state only through QpayNoteFilter.
                OutlinedTextField(
                    value = note.value,
                    onValueChange = QpayNoteFilter(note),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Комментарий (необязательно)") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFFECFDF5),
                        unfocusedTextColor = Color(0xFFECFDF5),
                        focusedContainerColor = Color.White.copy(alpha = 0.08f),
                        unfocusedContainerColor = Color.White.copy(alpha = 0.06f),
                        cursorColor = green,
                        focusedBorderColor = green,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.22f),
                        focusedLabelColor = Color(0xFF94A3B8),
                        unfocusedLabelColor = Color(0xFF94A3B8),
                    ),
                )
                // Arrangement.End pushes cancel and submit to the right edge, with the confirming
                // action last.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel only calls onDismiss and leaves the typed state for the composable's
                    // lifetime.
                    TextButton(onClick = onDismiss) { Text("Отмена") }
                    Spacer(Modifier.width(4.dp))
                    // QpaySubmitAction reads "12,50" as 12.5 and never submits an empty, zero or negative
                    // amount; the dialog stays open after submit unless the caller closes it.
                    Button(
                        onClick = QpaySubmitAction(onSubmit, amount, currency, note),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = green,
                            contentColor = Color(0xFF052E16),
                        ),
                    ) { with(QpaySubmitLabel(submitLabel)) { Content() } }
                }
            }
        }
    }
}

/**
 * Selectable currency option: selection changes the border, fill, text colour and weight, and the
 * caller owns which option is selected.
 */
@Composable
private fun QpayCurrencyChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val green = Color(0xFF22C55E)
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters here. Clip comes first so the border, background and click ripple
    // follow the rounded shape. Padding comes last, so the vertical padding lies inside the
    // coloured, clickable area and the whole chip responds to taps.
    androidx.compose.foundation.layout.Box(
        modifier = modifier
            .clip(shape)
            .border(
                1.5.dp,
                if (selected) green else Color.White.copy(alpha = 0.18f),
                shape,
            )
            .background(
                if (selected) green.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.06f),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A selected chip gets brighter, bold text; an unselected one stays grey and medium
        // weight.
        Text(
            label,
            color = if (selected) Color(0xFFECFDF5) else Color(0xFF94A3B8),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
