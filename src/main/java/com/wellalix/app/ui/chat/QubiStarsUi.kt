/*
 * Compose widgets for the Qubi chat that show star spending, switch modes and toggle the boosted
 * mode. Two top-level lists are the catalogues of modes and image sizes; QubiModeFab finds the
 * current choice in them by id and falls back to the first entry. The insufficient-stars card and
 * the answer meta card only display numbers the caller passes in. The meta card also keeps a
 * per-message 👍/👎 vote in SharedPreferences and hands each click to sendQubiAnswerVote in a
 * coroutine. The two toasts close themselves after 2600 ms. Otherwise the caller owns all state
 * (expanded, selected ids, boosted) and learns of every tap through callbacks.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.wellalix.app.ui.stars.StarsBalanceStore
import com.wellalix.app.ui.stars.StarsGoldIcon
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Catalogue of modes, in the order the FAB popup lists them. QubiModeFab looks entries up by id
 * with firstOrNull and falls back to the first entry, so ids should stay unique and the first
 * entry acts as the default. The FAB also compares the raw selected id with the literal "creative"
 * to open the image-size slice, so that id is what turns the slice on from this list.
 */
val QubiModeOptions: List<QubiModeOption> = listOf(
    QubiModeOption("auto", "Авто", "thinking", "АВТО"),
    QubiModeOption("fast", "Быстро", "idle", "БЫСТРО"),
    QubiModeOption("smart", "Умнее", "searching", "УМНЕЕ"),
    QubiModeOption("max", "Максимум", "max", "МАКС"),
    QubiModeOption("creative", "Фото", "drawing", "ФОТО"),
    QubiModeOption("code", "Код", "coding", "КОД"),
    QubiModeOption("study", "Учёба", "study", "УЧЁБА"),

)

/** Размеры генерации картинки — кнопки в «слайсе» рядом со списком режимов FAB. */
val QubiImageSizeOptions: List<QubiImageSizeOption> = listOf(
    QubiImageSizeOption("auto", "Авто", "АВТО", "из текста / квадрат"),
    QubiImageSizeOption("square", "Квадрат", "1:1", "1024×1024"),
    QubiImageSizeOption("portrait", "Сторис", "9:16", "1024×1536"),
    QubiImageSizeOption("landscape", "Широкий", "16:9", "1536×1024"),
)

/** Карточка нехватки звёзд: сколько ★ нужно, сколько есть, пометка пробного периода и CTA «Пополнить».
 *  Без [onTopUp] кнопка открывает шит баланса звёзд. */
@Composable
fun QubiStarsInsufficientCard(
    need: Int,
    have: Int,
    free: Boolean,
    onTopUp: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A centred vertical card. need and have are printed as given, with no comparison or clamping
    // here, so the caller decides when the card appears.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(brandAccent.copy(alpha = 0.14f))
            .padding(horizontal = 16.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StarsGoldIcon(size = 36.dp)
        Text(
            "Не хватает звёзд",
            modifier = Modifier.padding(top = 8.dp, bottom = 10.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        // Both rows use the same tinted pill style. The second row applies its 4 dp top padding
        // before clip and background, so the gap falls outside the tint.
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(
                "Нужно",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            // Example: need = 5 renders "5★"; have is formatted the same way below.
            Text(
                "${need}★",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(
                "У вас",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            Text(
                "${have}★",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The trial note is a static line only. free changes neither the numbers above nor what
        // the button does.
        if (free) {
            Text(
                "Пробный период: бесплатны запросы до 3★",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // The caller's onTopUp wins. When it is null, the tap asks StarsBalanceStore to open the
        // balance sheet, so the card still works without wiring.
        Button(
            onClick = onTopUp ?: { StarsBalanceStore.requestOpenSheet() },
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandAccent),
        ) { Text("Пополнить") }
    }
}

/** Плашка над ответом Qubi: арт и подпись маски модели, реакции 👍/👎 (при [showFeedback])
 *  и строка списания ★ либо пометка бесплатного пробного периода. */
@Composable
fun QubiAnswerMetaCard(
    model: String?,
    spend: QubiStarsSpend?,
    modifier: Modifier = Modifier,
    messageId: Long? = null,
    chatId: Long? = null,
    showFeedback: Boolean = false,
    art: String? = null,
) {
    // With neither a model name nor a spend record there is nothing to show. Returning before any
    // remember call means the composable emits no UI at all in that case.
    if (model.isNullOrBlank() && spend == null) return
    // Маска модели из [qubiModelTheme].
    val theme = remember(model) { model?.let { qubiModelTheme(it) } }
    // Без списания (бесплатно или 0★) — пометка пробного периода вместо суммы.
    val spendLabel = when {
        // Worked cases: spend null gives no label; free = true or charged = 0 gives the trial
        // text; free = false with charged = 7 gives "−7★".
        spend == null -> null
        spend.free || spend.charged == 0 -> "Бесплатно · пробный период"
        else -> "−${spend.charged}★"
    }
    if (theme == null && spendLabel == null) return
    // Явный art важнее маски модели; пустой → fallback на арт маски.
    val artName = if (!art.isNullOrBlank()) art else theme?.art
    // artName can be null when art is blank and there is no theme, and it is still passed to
    // qubiArtDrawable. The resource id is recomputed only when artName changes.
    val artRes = remember(artName) { qubiArtDrawable(artName) }
    // Context and scope are captured during composition because the click lambda below runs
    // outside it and needs both for the vote call.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Реакция 👍/👎 хранится локально по messageId.
    val fbPrefs = remember { context.getSharedPreferences("qubi_feedback", Context.MODE_PRIVATE) }
    // The state is keyed on messageId, so a card reused for another message rereads that message's
    // stored vote. Example: messageId = 42 reads key "fb_42"; a missing key or a null id gives "",
    // which means no vote yet.
    val fbState = remember(messageId) {
        mutableStateOf(
            if (messageId != null) fbPrefs.getString("fb_$messageId", null) ?: "" else ""
        )
    }
    // Read once per composition; both buttons compare against this value and the blank check below
    // uses it too.
    val fb = fbState.value
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0x332AABEE), Color(0x22FBBF24))
                )
            )
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Layout order: the 48 dp art, then a weighted column taking the remaining width, then the
        // optional vote buttons at the end.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            Image(
                painter = painterResource(artRes),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            // The weighted column stays in the layout even without a theme, so the vote buttons
            // keep their place on the right.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title falls back to the raw model string when the theme label is blank. The
                // subtitle line is added only when it is non-blank.
                if (theme != null) {
                    Text(
                        text = theme.label.ifBlank { model.orEmpty() },
                        color = Color(0xFFF8FAFC),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (theme.sub.isNotBlank()) {
                        Text(text = theme.sub, color = Color(0xFF9AA8B5), fontSize = 11.sp)
                    }
                }
            }
            // Лайк/дизлайк — только при showFeedback и положительном messageId; после голоса кнопки неактивны.
            if (showFeedback && messageId != null && messageId > 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each pair maps a stored value to its emoji, "up" to 👍 and "down" to 👎. The
                    // stored string is compared against these values to find the active button.
                    listOf("up" to "👍", "down" to "👎").forEach { (value, emoji) ->
                        val active = fb == value
                        // Each emoji is a pill, highlighted when it matches the stored vote.
                        // Clicks are attached only while fb is blank, so once any vote is stored
                        // neither button reacts, including the one not chosen.
                        Text(
                            text = emoji,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(
                                    if (active) Color(0x473C78DC) else Color(0x730E1621),
                                )
                                .border(
                                    1.dp,
                                    if (active) Color(0x8C6EB4FF) else Color.White.copy(alpha = 0.14f),
                                    RoundedCornerShape(999.dp),
                                )
                                .then(
                                    if (fb.isBlank())
                                        Modifier.clickable {
                                            // The vote call runs in the composition's scope, so it
                                            // is cancelled if the card leaves composition. fbState
                                            // is passed in, so any change the call makes to it
                                            // recomposes this card, and the blank check above then
                                            // decides whether clicks stay attached.
                                            scope.launch {
                                                sendQubiAnswerVote(fbPrefs, messageId, value, context, chatId, fbState)
                                            }
                                        }
                                    else Modifier
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
        // The spend line appears whenever a label was built above, including the trial text.
        if (spendLabel != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The gold icon appears only for a real debit (not free and charged above zero).
                // The trial text is shown without it.
                if (spend != null && !spend.free && spend.charged > 0) StarsGoldIcon(size = 12.dp)
                Text(
                    text = spendLabel,
                    color = Color(0xFFFBBF24),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Тост смены режима: арт режима, плашка «РЕЖИМ», плашка и имя режима; при ошибке — сообщение
 *  о неудаче. Закрывается сам через 2.6 с. */
@Composable
fun QubiModeIceToast(opt: QubiModeOption, ok: Boolean = true, onDismiss: () -> Unit) {
    // Keyed on opt.id and ok: passing a different mode or result while the toast is up restarts
    // the 2600 ms timer. If the toast leaves composition first, the coroutine is cancelled and
    // onDismiss is never called.
    LaunchedEffect(opt.id, ok) { // авто-закрытие через 2.6 с
        delay(2600)
        onDismiss()
    }
    // The toast is anchored bottom-centre, lifted 96 dp, and has no tap handling, so only the
    // timer or the caller removes it.
    Box(modifier = Modifier.fillMaxWidth().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(22.dp))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0x48E0F2FE), Color(0xF00E1621), Color(0x2838BDF8))
                    ),
                )
                .border(1.dp, Color(0x80BAE6FD), RoundedCornerShape(22.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // On failure only the message is shown, without the art, plaque or label of the
            // requested mode.
            if (ok) {
                Image(
                    painter = painterResource(qubiArtDrawable(opt.art)),
                    contentDescription = null,
                    modifier = Modifier.size(52.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Text("РЕЖИМ", color = Color(0xEBBAE6FD), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                    Text(
                        opt.plaque,
                        modifier = Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .background(
                                Brush.verticalGradient(listOf(Color(0xFFFDE68A), Color(0xFFFBBF24)))
                            )
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color(0xFF0B1220),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(opt.label, color = Color(0xFFF0F9FF), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Text(
                    "Не удалось сменить режим",
                    color = Color(0xFFFEE2E2),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Компактная звёздная кнопка мощного режима (★×2) в композере; тап вызывает [onToggle]. */
@Composable
fun QubiBoostStar(
    boosted: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) means 50 percent corners, which makes a circle on the 36 dp square.
    // The gradient and border switch between gold when boosted and blue otherwise.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(RoundedCornerShape(50))
            .background(
                if (boosted) Brush.radialGradient(
                    listOf(Color(0xAAFBBF24), Color(0xEB1A1208), Color(0xF00E1621))
                ) else Brush.linearGradient(
                    listOf(Color(0x402AABEE), Color(0xEB0E1621))
                )
            )
            .border(
                1.dp,
                if (boosted) Color(0xE6FBBF24) else Color.White.copy(alpha = 0.16f),
                RoundedCornerShape(50),
            )
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        StarsGoldIcon(size = 20.dp, modifier = Modifier)
        // The ×2 badge overlaps the always-drawn icon at the bottom centre of the Box and exists
        // only while boosted.
        if (boosted) {
            Text(
                "×2",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFFFDE68A), Color(0xFFFBBF24)))
                    )
                    .padding(horizontal = 3.dp, vertical = 1.dp),
                color = Color(0xFF0B1220),
                fontSize = 7.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/** Тост подтверждения для звёздной кнопки: мощный или обычный режим, при ошибке — сообщение
 *  о неудаче. Закрывается сам через 2.6 с. */
@Composable
fun QubiBoostToast(boosted: Boolean, ok: Boolean = true, onDismiss: () -> Unit) {
    // Same timing rule as the mode toast: a change of either key restarts the 2600 ms delay, and
    // leaving composition cancels it without calling onDismiss.
    LaunchedEffect(boosted, ok) {
        delay(2600)
        onDismiss()
    }
    // Same placement as the mode toast, 96 dp above the bottom and centred, so the two toasts
    // occupy the same spot if both are shown.
    Box(modifier = Modifier.fillMaxWidth().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(22.dp))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0x55FBBF24), Color(0xF00E1621), Color(0x332AABEE))
                    ),
                )
                .border(1.dp, Color(0x80FDE68A), RoundedCornerShape(22.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Boosted shows a third line about stronger results; the normal state shows two lines.
            if (ok) {
                StarsGoldIcon(size = 28.dp)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        if (boosted) "МОЩНЫЙ ★×2" else "ОБЫЧНЫЙ",
                        color = Color(0xFFFDE68A),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.4.sp,
                    )
                    Text(
                        if (boosted) "Лучшие модели на все запросы · расход ★×2" else "Обычные модели · расход ★×1",
                        color = Color(0xFFF0F9FF),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (boosted) {
                        Text(
                            "Текст, учёба, код и фото — сильнее",
                            color = Color(0xCCE0F2FE),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            } else {
                Text("Не удалось сменить мощный режим", color = Color(0xFFFEE2E2), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Круглая FAB режимов Qubi (44dp). В раскрытом состоянии показывает поп-ап со списком режимов
 *  и, для режима creative или при [showImageSizes], слайс размеров картинки. */
@Composable
fun QubiModeFab(
    selectedId: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    onSelect: (QubiModeOption) -> Unit,
    modifier: Modifier = Modifier,
    /** Текущий размер генерации картинки: слайс размеров рендерится слева от списка режимов,
     *  когда активен creative или включён [showImageSizes], и задан [onSelectImageSize]. */
    selectedImageSizeId: String = "auto",
    onSelectImageSize: ((QubiImageSizeOption) -> Unit)? = null,
    showImageSizes: Boolean = false,
) {
    // An unknown selectedId falls back to the first mode for the FAB icon and the highlight.
    // Example: selectedId = "" shows the first entry, but showSizes below still uses the raw id,
    // so the fallback alone never opens the size slice.
    val selected = QubiModeOptions.firstOrNull { it.id == selectedId } ?: QubiModeOptions.first()
    // Same fallback for sizes: an unknown id highlights the first size entry.
    val selectedSize = QubiImageSizeOptions.firstOrNull { it.id == selectedImageSizeId } ?: QubiImageSizeOptions.first()
    // The sizes slice is wanted when the caller forces it or when the creative mode is selected.
    // It is drawn only if onSelectImageSize is also given.
    val showSizes = showImageSizes || selectedId == "creative"

    Box(modifier = modifier, contentAlignment = Alignment.BottomCenter) {
        if (expanded) {
            // The popup's onDismissRequest calls onToggle, so a dismiss request such as an outside
            // tap goes to the caller, who owns expanded. Choosing a mode or size here does not
            // change expanded by itself.
            Popup(alignment = Alignment.BottomCenter, onDismissRequest = onToggle) {
                // The 58 dp bottom padding lifts the menus above the 44 dp FAB. The sizes slice
                // sits to the left of the mode list, with a ‹ marker between them.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(bottom = 58.dp),
                ) {
                    if (onSelectImageSize != null && showSizes) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xF50A101A))
                                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                                .padding(6.dp),
                        ) {
                            // Each size is shown as a plaque, and only the active one gets a tint
                            // and border. A tap reports the size to onSelectImageSize, even when
                            // it is already active.
                            QubiImageSizeOptions.forEach { size ->
                                val active = size.id == selectedSize.id
                                Box(
                                    contentAlignment = Alignment.Center,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(
                                            if (active) Color(0x482AABEE) else Color.Transparent
                                        )
                                        .then(
                                            if (active) Modifier.border(
                                                1.dp,
                                                Color(0x662AABEE),
                                                RoundedCornerShape(8.dp),
                                            ) else Modifier
                                        )
                                        .clickable { onSelectImageSize(size) }
                                        .padding(4.dp),
                                ) {
                                    Text(
                                        size.plaque,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(
                                                Brush.verticalGradient(listOf(Color(0xFFFDE68A), Color(0xFFFBBF24)))
                                            )
                                            .padding(horizontal = 7.dp, vertical = 3.dp),
                                        color = Color(0xFF0B1220),
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                    )
                                }
                            }
                        }
                        Text("‹", color = Color.White.copy(alpha = 0.85f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    // Modes appear in catalogue order. Each row shows art and plaque, and the
                    // label serves only as the image's content description.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0xF50E1621))
                            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
                            .padding(8.dp),
                    ) {
                        QubiModeOptions.forEach { option ->
                            val active = option.id == selected.id
                            // A tap reports the option, including the one already selected. The
                            // highlight follows selectedId, not the tap, until the caller passes a
                            // new id.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (active) Color(0x382AABEE) else Color.Transparent)
                                    .clickable { onSelect(option) }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                            ) {
                                Image(
                                    painter = painterResource(qubiArtDrawable(option.art)),
                                    contentDescription = option.label,
                                    modifier = Modifier.size(36.dp),
                                )
                                Text(
                                    option.plaque,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(
                                            Brush.verticalGradient(listOf(Color(0xFFFDE68A), Color(0xFFFBBF24)))
                                        )
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = Color(0xFF0B1220),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }
                        }
                    }
                }
            }
        }
        // The FAB itself is a 44 dp circle whose tap calls onToggle, the same callback used for
        // popup dismissal, so opening and closing both go through the caller.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(50))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0x592AABEE), Color(0xEB0E1621))
                    ),
                )
                .border(
                    1.dp,
                    // Кольцо подсвечивается акцентом, пока меню открыто.
                    if (expanded) brandAccent.copy(alpha = 0.65f) else Color.White.copy(alpha = 0.18f),
                    RoundedCornerShape(50),
                )
                .clickable(onClick = onToggle),
        ) {
            Image(
                painter = painterResource(qubiArtDrawable(selected.art)),
                contentDescription = selected.label,
                modifier = Modifier.size(34.dp),
            )
            // The selected mode's plaque overlaps the art at the bottom centre as a 7 sp badge.
            Text(
                selected.plaque,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFFFDE68A), Color(0xFFFBBF24)))
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = Color(0xFF0B1220),
                fontSize = 7.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
