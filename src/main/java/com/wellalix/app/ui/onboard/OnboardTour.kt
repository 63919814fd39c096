/*
 * Shows a full-screen, swipeable onboarding tour over the app, one step per STEPS entry, followed
 * by a closing pane. OnboardTourHost holds the current step index and a finale flag, and it owns
 * every transition between them through next, prev and runCta. StepPane draws the current step: a
 * phone screenshot fitted to the available space, a highlight frame over one area of it and a text
 * card with a call-to-action button. Each way of leaving the tour goes through finish, which
 * records completion through OnboardTourPrefs before calling onDismiss.
 */
package com.wellalix.app.ui.onboard

import com.wellalix.app.data.api.BackendUrl
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.wellalix.app.ui.components.QchatLogo

private const val KEY_DONE = "onboard_v1612_done"
/**
 * Appended as the v query parameter by photoUrlRemote, so changing it gives every remote image a
 * new URL that URL-keyed caches have not seen.
 */
private const val MEDIA_V = "1632"
private const val PREFS = "qchat_onboard"

/**
 * Each ctaAction value must match a case in runCta, or its CTA only closes the tour.
 */
private val STEPS = listOf(
    OnboardStep(
        "chips",
        "★ и кошелёк всегда здесь",
        "Золотой чип — звёзды. Зелёный — QPay. Тап в шапке — и ты внутри.",
        Color(0xFFFBBF24),
        "08-chats-chips.png",
        OnboardSpot(66.2f, 0.55f, 33f, 5.6f, 22),
        "Открыть ★",
        "stars",
    ),
    OnboardStep(
        "qubi",
        "НейроМозг всегда рядом",
        "Окно переписки с Qubi: текст, фото, голос, документы. ★ — за умные ответы.",
        Color(0xFF38BDF8),
        "10-qubi.png",
        OnboardSpot(0f, 4.5f, 100f, 88f, 20),
        "Открыть НейроМозг",
        "qubi",
    ),
    OnboardStep(
        "stars",
        "Звёзды под рукой",
        "Баланс, тариф и пакеты. Пополнение — через QPay или Kassly.",
        Color(0xFFFDE68A),
        "03-stars.png",
        OnboardSpot(4f, 14f, 92f, 36f, 22),
        "Открыть ★",
        "stars",
    ),
    OnboardStep(
        "kassly",
        "Пополнение через Kassly",
        "Карта или СБП внутри Qchat — без VPN. Выбери Kassly при покупке ★.",
        Color(0xFF22D3EE),
        "09-kassly.png",
        OnboardSpot(12f, 37f, 80f, 40f, 18),
        "Купить ★",
        "stars",
    ),
    OnboardStep(
        "qpay",
        "Деньги внутри чата",
        "Баланс ₽/USDT, QR, СБП и переводы — без выхода из Qchat.",
        Color(0xFF4ADE80),
        "04-qpay.png",
        OnboardSpot(3f, 4f, 94f, 36f, 20),
        "Открыть QPay",
        "qpay",
    ),
    OnboardStep(
        "clips",
        "YouTube · ТВ · Кино",
        "Плюс радио и музыка — всё в табе «Развлечения».",
        Color(0xFF60A5FA),
        "05-clips.png",
        OnboardSpot(0f, 0f, 100f, 88f, 18),
        "Смотреть",
        "clips",
    ),
    OnboardStep(
        "cosmetics",
        "Свой стиль профиля",
        "Цвет ника, рамки и плашки. Купил — навсегда.",
        Color(0xFFC084FC),
        "07-cosmetics.png",
        OnboardSpot(7.54f, 30.53f, 84.93f, 26.58f, 16, 0.34f),
        "Оформить",
        "cosmetics",
    ),
)

/**
 * StepPane loads screenshots through this asset URI, so every photo name in STEPS must exist under
 * the app's assets onboard folder.
 */
private fun photoUrl(name: String): String = "file:///android_asset/onboard/$name"

/**
 * Puts "/app/assets/onboard/" directly after BackendUrl.base, then the file name, then the MEDIA_V
 * version parameter.
 */
private fun photoUrlRemote(name: String): String =
    BackendUrl.base + "/app/assets/onboard/" + name + "?v=$MEDIA_V"

/**
 * Hosts the tour in a non-dismissable Dialog. Only finish calls onDismiss, and actions supplies
 * the destination callbacks used by the call-to-action buttons.
 */
@Composable
fun OnboardTourHost(
    visible: Boolean,
    actions: OnboardActions = OnboardActions(),
    onDismiss: () -> Unit,
) {
    // Returning before any remember call drops the remembered state while the tour is hidden, so
    // showing it again starts at step 0 with no finale.
    if (!visible) return
    val context = LocalContext.current
    val view = LocalView.current
    // Stays within 0..STEPS.lastIndex: next stops at lastIndex, prev stops at 0, and the dots
    // assign only valid indices.
    var step by remember { mutableIntStateOf(0) }
    // When true, the finale pane replaces the current step, and step keeps its last value so going
    // back lands on the final step.
    var showFinale by remember { mutableStateOf(false) }
    // Sum of horizontal drag deltas in pixels for the current gesture. It is reset at the start,
    // on cancel and after the end.
    var dragAcc by remember { mutableFloatStateOf(0f) }

    // Uses CONFIRM feedback on API 30 and above and KEYBOARD_TAP below that. Any exception is
    // swallowed, so failed feedback never stops navigation.
    fun haptic() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            } else {
                @Suppress("DEPRECATION")
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
        } catch (_: Exception) {
        }
    }

    // Marks the tour done before dismissing it. Skip, the call-to-action buttons, the finale
    // button and next on the finale all reach this point, so none of them can close the tour
    // without recording completion.
    fun finish() {
        OnboardTourPrefs.markDone(context)
        onDismiss()
    }

    // Opens the destination first and then closes the tour, so the chosen screen is already
    // requested when the dialog goes away.
    fun runCta(nav: String) {
        when (nav) {
            "qubi" -> actions.openQubi()
            "qpay" -> actions.openQpay()
            "stars" -> actions.openStars()
            "cosmetics" -> actions.openCosmetics()
            "clips" -> actions.openClips()
        }
        finish()
    }

    // On the last step, next shows the finale instead of incrementing. With seven steps, lastIndex
    // is 6, so step stays 6 and STEPS[step] remains valid. Calling next again on the finale
    // finishes the tour.
    fun next() {
        haptic()
        if (showFinale) {
            finish()
            return
        }
        if (step >= STEPS.lastIndex) showFinale = true else step += 1
    }

    // From the finale, prev only clears the flag, which returns to step 6. At step 0 it changes
    // nothing but still gives haptic feedback.
    fun prev() {
        haptic()
        if (showFinale) {
            showFinale = false
            return
        }
        if (step > 0) step -= 1
    }

    // The empty onDismissRequest, together with back press and outside clicks turned off, leaves
    // finish as the only way to close the dialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // System back is mapped to prev, so it steps backward and never closes the tour.
        BackHandler { prev() }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF070B14))
                .statusBarsPadding()
                .navigationBarsPadding()
                .zIndex(50f)
                .pointerInput(step, showFinale) {
                    // Horizontal swipe: left goes forward, right goes back
                    detectHorizontalDragGestures(
                        onDragStart = { dragAcc = 0f },
                        onHorizontalDrag = { _, dx -> dragAcc += dx },
                        onDragCancel = { dragAcc = 0f },
                        onDragEnd = {
                            if (dragAcc < -50) {
                                // The 50-pixel threshold ignores small movements. A drag totalling
                                // -80 px goes forward, +30 px does nothing, and +120 px goes back.
                                next()
                            } else if (dragAcc > 50) {
                                prev()
                            }
                            dragAcc = 0f
                        },
                    )
                },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QchatLogo(28.dp)
                Spacer(Modifier.width(8.dp))
                Text("Гид по Qchat", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { finish() }) { Text("Пропустить") }
            }

            // The finale counts as one extra segment of the progress bar. At step 2 the fill is (2
            // + 1) / 8 = 0.375 of the width, and on the finale it is 8 / 8, the full width.
            val totalDots = STEPS.size + 1
            val activeDot = if (showFinale) STEPS.size else step
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(Color.White.copy(alpha = 0.08f)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth((activeDot + 1f) / totalDots)
                        .height(3.dp)
                        .background(Brush.horizontalGradient(listOf(Color(0xFF2AABEE), Color(0xFFC084FC)))),
                )
            }
            Spacer(Modifier.height(10.dp))

            // The weight(1f) lets this area take all the height left between the header and the
            // bottom navigation row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .clickable {},
                contentAlignment = Alignment.TopStart,
            ) {
                when {
                    showFinale -> FinalePane(onDone = { finish() })
                    else -> {
                        // This index is always in range because every path that changes step keeps
                        // it within 0..lastIndex.
                        val currentStep = STEPS[step]
                        StepPane(
                            step = currentStep,
                            index = step,
                            total = STEPS.size,
                            onPrev = { prev() },
                            onNext = { next() },
                            onCta = { runCta(currentStep.ctaAction) },
                        )
                    }
                }
            }

            // The bottom navigation is hidden on the finale, where the finale's own button is the
            // only control.
            if (!showFinale) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // At step 0 the button is disabled and shows a different label, because prev
                    // has no earlier step to move to.
                    TextButton(onClick = { prev() }, enabled = step > 0 || showFinale) {
                        Text(if (step > 0) "Назад" else "Начало")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // There is one dot per step and none for the finale. Tapping a dot jumps
                        // straight to that step and also clears the finale flag.
                        for (i in STEPS.indices) {
                            Box(
                                modifier = Modifier
                                    .size(if (i == step) 9.dp else 7.dp)
                                    .clip(CircleShape)
                                    .background(if (i == step) STEPS[step].accent else Color.White.copy(alpha = 0.22f))
                                    .clickable { step = i; showFinale = false; haptic() },
                            )
                        }
                    }
                    TextButton(onClick = { next() }) {
                        // The last step shows the completion label because next opens the finale
                        // from there rather than moving to another step.
                        Text(if (step >= STEPS.lastIndex) "Готово" else "Далее")
                    }
                }
            }
        }
    }
}

/**
 * Draws one step. onPrev and onNext come from tap zones over the screenshot, and onCta comes from
 * the button on the text card.
 */
@Composable
private fun StepPane(
    step: OnboardStep,
    index: Int,
    total: Int,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onCta: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Width-to-height ratio of the phone screenshots
        val phoneAspect = 0.4620853f
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .border(1.dp, step.accent.copy(alpha = 0.35f), RoundedCornerShape(22.dp))
                .background(Color(0xFF0F172A)),
            contentAlignment = Alignment.Center,
        ) {
            val frameW: Dp
            val frameH: Dp
            // Dividing Dp by Dp gives a plain ratio. If the area is wider than the phone aspect,
            // height is the limit; otherwise width is. Example: 360×600 gives 0.6, which is
            // greater than 0.462, so the frame is 600 dp high and about 277 dp wide. 300×800 gives
            // 0.375, so the frame is 300 dp wide and about 649 dp high.
            val availAspect = maxWidth / maxHeight
            if (availAspect > phoneAspect) {
                frameH = maxHeight
                frameW = maxHeight * phoneAspect
            } else {
                frameW = maxWidth
                frameH = maxWidth / phoneAspect
            }
            Box(
                modifier = Modifier
                    .width(frameW)
                    .height(frameH)
                    .clip(RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // FillBounds stretches the image to the frame. Because the frame already has the
                // screenshot's aspect ratio, the image is barely distorted and the spot
                // percentages line up with image pixels.
                AsyncImage(
                    model = photoUrl(step.photo),
                    contentDescription = step.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                // The canvas is drawn over the image and scaled to the same frame. Only l, t, w
                // and h of the spot are read here, and the corners use a fixed 16 dp radius.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val r = step.spot
                    // Spot values are percentages of the frame, not of the screen, so the
                    // highlight tracks the image at any frame size. For example, l 66.2 on a
                    // 277 dp wide frame puts the left edge near 183 dp.
                    val x = size.width * r.l / 100f
                    val y = size.height * r.t / 100f
                    val w = size.width * r.w / 100f
                    // Continuing the example from the comment above, t 0.55 and h 5.6 on a 600 dp
                    // frame place the top at 3.3 dp and the height at 33.6 dp.
                    val h = size.height * r.h / 100f
                    val stroke = 2.5.dp.toPx()
                    drawRoundRect(
                        color = step.accent.copy(alpha = 0.9f),
                        topLeft = Offset(x, y),
                        size = Size(w, h),
                        cornerRadius = CornerRadius(16.dp.toPx(), 16.dp.toPx()),
                        style = Stroke(width = stroke),
                    )
                    // This is a faint fill inset 1 dp inside the stroke. The coercion keeps its
                    // size at zero, never negative, when the spot is smaller than 2 dp.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.06f),
                        topLeft = Offset(x + 1.dp.toPx(), y + 1.dp.toPx()),
                        size = Size((w - 2.dp.toPx()).coerceAtLeast(0f), (h - 2.dp.toPx()).coerceAtLeast(0f)),
                        cornerRadius = CornerRadius(14.dp.toPx(), 14.dp.toPx()),
                    )
                }
                // This row is added after the image and canvas, so it lies on top of them and
                // receives taps. The left half goes back and the right half goes forward.
                Row(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable { onPrev() },
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable { onNext() },
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.verticalGradient(listOf(step.accent.copy(alpha = 0.22f), Color(0xF2141C2A))))
                .border(1.dp, step.accent.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                .padding(14.dp),
        ) {
            // The counter starts from 1 for display, so index 0 of 7 shows as "1/7".
            Text("${index + 1}/$total · ${step.title}", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
            Spacer(Modifier.height(6.dp))
            Text(step.body, color = Color(0xFFD1D5DB), fontSize = 13.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(10.dp))
            // Through onCta and runCta, this button opens the step's destination and also ends the
            // tour.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(step.accent.copy(alpha = 0.9f))
                    .clickable { onCta() }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(step.ctaLabel, color = Color(0xFF0B1220), fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * This is the closing screen shown after the last step. Its single button calls onDone, which the
 * host wires to finish.
 */
@Composable
private fun FinalePane(onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        QchatLogo(88.dp)
        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF2AABEE).copy(alpha = 0.16f))
                .border(1.dp, Color(0xFF2AABEE).copy(alpha = 0.4f), RoundedCornerShape(18.dp))
                .padding(16.dp),
        ) {
            Text(
                "Теперь ты готов общаться в чате и знаешь все дополнения Qchat — ★, НейроМозг, Kassly, QPay и стиль.",
                color = Color(0xFFE8ECEF),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(18.dp))
        Text("Готово!", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "Можно сразу писать друзьям или открыть любую фишку из гида.",
            color = Color(0xFF94A3B8),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        // This button is the finale's only in-pane control. The host's bottom navigation row is
        // not drawn while the finale is showing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF2AABEE))
                .clickable { onDone() }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("В чаты", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
    }
}
