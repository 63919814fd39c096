/*
 * Draws the chat list's top bar actions: a pill-shaped stars chip, a pill-shaped wallet balance
 * chip and a search/filter toggle button. All three animations come from one infinite transition
 * created in invoke, and their values are passed to the child content as State objects rather than
 * read here. The stars chip's click goes through an OpenStarsSheet built from showStarsSheet, and
 * the wallet chip calls onOpenQpay directly. The button's action comes from searchToggleAction,
 * which is given the filter, search, keyboard and focus state held by this class.
 */
package com.wellalix.app.ui.chats

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.StarsMeDto
import com.wellalix.app.ui.qpay.QpayBalance
import kotlinx.coroutines.CoroutineScope

// Top bar actions: stars card, wallet card, filter icon

class ChatsScreenTopBarActions(
    private val onOpenQpay: () -> Unit,
    private val showStarsSheet: MutableState<Boolean>,
    private val starsMe: State<StarsMeDto?>,
    private val qpayBal: State<QpayBalance?>,
    private val filterActive: Boolean,
    private val scope: CoroutineScope,
    private val searchExpanded: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val chatFilter: MutableState<String>,
    private val searchFocus: FocusRequester,
) {
    /**
     * Takes the caller's RowScope and emits its children in the order stars chip, wallet chip,
     * toggle button.
     */
    @Composable
    operator fun invoke(scope2: RowScope) {
        // Stars card with spin and scale animation
        val starTransition = rememberInfiniteTransition(label = "chipPulse")
        // Linear easing with restart mode turns the star at constant speed, one full turn every
        // 2800 ms, with no visible jump where 360 wraps back to 0.
        val starSpin = starTransition.animateFloat(
            0f, 360f,
            infiniteRepeatable(tween(2800, easing = LinearEasing)),
            label = "starSpin",
        )
        // Reverse mode makes the star grow from 0.96 to 1.12 over 1400 ms and shrink back over the
        // next 1400 ms.
        val starScale = starTransition.animateFloat(
            0.96f, 1.12f,
            infiniteRepeatable(tween(1400), repeatMode = RepeatMode.Reverse),
            label = "starScale",
        )
        // Shares the transition with the star animations but pulses over 1200 ms instead of 1400
        // ms, so the wallet and star pulses drift out of phase over time.
        val walletScale = starTransition.animateFloat(
            1f, 1.1f,
            infiniteRepeatable(tween(1200), repeatMode = RepeatMode.Reverse),
            label = "walletPulse",
        )
        // A 999 dp corner radius is larger than half the chip height, so it is clamped and both
        // ends become full semicircles; remember keeps one OpenStarsSheet instance across
        // recompositions.
        Surface(
            onClick = remember { OpenStarsSheet(showStarsSheet) },
            shape = RoundedCornerShape(999.dp),
            color = Color(0xFF3B2F0B).copy(alpha = 0.55f),
            border = BorderStroke(1.dp, Color(0xFFFBBF24).copy(alpha = 0.45f)),
            modifier = Modifier.padding(end = 4.dp),
            content = { StarsBadgeRow(starAngle = starSpin, starScale = starScale, starsMe = starsMe)() },
        )

        // Wallet balance card
        Surface(
            onClick = onOpenQpay,
            shape = RoundedCornerShape(999.dp),
            color = Color(0xFF064E3B).copy(alpha = 0.55f),
            border = BorderStroke(1.dp, Color(0xFF22C55E).copy(alpha = 0.4f)),
            modifier = Modifier.padding(end = 4.dp),
            content = { WalletBalanceContent(walletScale, qpayBal) },
        )

        // Filter toggle
        IconButton(
            onClick = searchToggleAction(filterActive, scope, searchExpanded, keyboard, chatFilter, searchFocus),
            content = { SearchIconContent(filterActive, searchExpanded) },
        )
    }
}
