/*
 * Builds the stars sheet, a full-screen dialog with the balance, three tabs (packs, ledger
 * history, prices) and the dialogs that buy a pack. The local profile starts from
 * StarsBalanceStore, and every fetched or purchased profile goes through applyMe, which updates
 * both the sheet and the store. A purchase moves from the home tab into confirmPack and then
 * StarsPayMethodDialog. From there it goes either to buyWithQpay or to the Kassly action, whose
 * kasslyPay result opens StarsKasslyCheckoutDialog. packBusy is set before either purchase starts,
 * and buyWithQpay clears it on every outcome.
 */
package com.wellalix.app.ui.stars

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StarsKasslyPurchaseDto
import com.wellalix.app.data.model.StarsLedgerItemDto
import com.wellalix.app.data.model.StarsMeDto
import com.wellalix.app.data.model.StarsPackDto
import com.wellalix.app.data.model.StarsPurchaseCustomRequest
import com.wellalix.app.data.model.StarsPurchaseRequest
import kotlinx.coroutines.launch

private val SheetBg = Color(0xFF0B1220)
private val GoldSoft = Color(0xFFFDE68A)
/**
 * Secondary text colour: white at 60% opacity.
 */
private val Muted = Color.White.copy(alpha = 0.6f)

/** Custom amounts are bought in steps of 10, within what the server sells (10..100 000). */
internal fun starsCustomNormalize(stars: Int): Int = stars.coerceIn(10, 100_000)

/** A pack for a custom amount: id "custom" makes the purchase send its star count (1 USDT per 100 ★). */
internal fun starsCustomPack(stars: Int): StarsPackDto {
    // One USDT per 100 stars: 250 stars give 2.5 USDT.
    val usdt = stars / 100.0
    // Uses the stored profile's rubPerUsdt when a profile is stored, and 95.0 otherwise.
    val rate = StarsBalanceStore.me.value?.rubPerUsdt ?: 95.0
    // The rouble price is truncated, not rounded: 250 stars at 95.0 give 2.5 × 95 = 237.5, stored
    // as 237.
    return StarsPackDto(id = "custom", stars = stars, usdt = usdt, rub = (usdt * rate).toInt(), label = "$stars ★")
}

/** Shows a fetched stars profile in the sheet and shares it with the rest of the app. */
internal fun applyMe(meState: MutableState<StarsMeDto?>, me: StarsMeDto) {
    meState.value = me
    StarsBalanceStore.apply(me)
}

/**
 * The stars home sheet: balance and packs (bought through QPay or the Kassly checkout page), the
 * ledger history, the price list, and the invite sheet. It closes on [onDismiss] or when
 * [StarsBalanceStore.requestDismissSheet] asks.
 */
@Composable
fun StarsPremiumSheet(api: QchatApi, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from the store's snapshot at first composition. After that, this state changes only
    // through applyMe calls in this file.
    val me = remember { mutableStateOf(StarsBalanceStore.me.value) }
    val tab = remember { mutableStateOf(StarsTab.Home) }
    val ledger = remember { mutableStateOf<List<StarsLedgerItemDto>?>(null) }
    val selectedPackKey = remember { mutableStateOf("") }
    val confirmPack = remember { mutableStateOf<StarsPackDto?>(null) }
    val customStars = remember { mutableStateOf(100) }
    // True while a purchase runs. The method dialog then ignores dismisses and disables its pay
    // button.
    val packBusy = remember { mutableStateOf(false) }
    val kasslyPay = remember { mutableStateOf<StarsKasslyPurchaseDto?>(null) }
    val showInvite = remember { mutableStateOf(false) }

    // setSheetOpen(true) runs before the profile fetch. A failed fetch is ignored, so the seeded
    // profile stays on screen.
    LaunchedEffect(Unit) {
        StarsBalanceStore.setSheetOpen(true)
        // The stored profile shows at once; a fresh one is fetched on every open.
        runCatching { api.getStarsMe() }.onSuccess { applyMe(me, it) }
    }
    // Each emission of the store's dismissSheet flow calls onDismiss. The collect call suspends
    // for as long as the sheet stays in composition.
    LaunchedEffect(Unit) { StarsBalanceStore.dismissSheet.collect { onDismiss() } }
    // Keyed on the tab, so it reruns on every tab switch, but only History loads anything. When
    // the store reports that the ledger is not stale, the cached list is shown without a request.
    // Otherwise getStarsLedger(40) is called and its items are shown and stored. A failed fetch
    // leaves ledger as it was, so a first failure keeps the loading text.
    LaunchedEffect(tab.value) {
        if (tab.value != StarsTab.History) return@LaunchedEffect
        if (!StarsBalanceStore.isLedgerStale()) {
            ledger.value = StarsBalanceStore.ledger
            return@LaunchedEffect
        }
        runCatching { api.getStarsLedger(40) }.onSuccess {
            ledger.value = it.items
            StarsBalanceStore.setLedger(it.items)
        }
    }
    // The back arrow and the dialog's own dismiss both go through close, which clears the store's
    // open flag before calling onDismiss.
    val close = {
        StarsBalanceStore.setSheetOpen(false)
        onDismiss()
    }

    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(SheetBg).padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = close, content = BackNavIcon)
                Text("Звёзды", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Refresh runs refreshStars in the sheet's scope with the profile, tab and ledger
                // states it may update.
                TextButton(onClick = { scope.launch { refreshStars(api, context, me, tab, ledger) } }, content = RefreshBtnText)
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
                StarsGoldIcon(size = 28.dp)
                Spacer(Modifier.width(8.dp))
                // Before a profile is loaded the store's chip label is shown. After that the
                // balance is shown, with a negative balance shown as 0: a balance of −5 shows "0".
                Text(StarsBalanceStore.chipLabel().let { if (me.value == null) it else "${me.value!!.balance.coerceAtLeast(0)}" },
                    color = GoldSoft, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            }
            // The selected index is the StarsTab ordinal, and each title is mapped back to
            // StarsTab.entries by position. The titles must therefore stay in the enum's order.
            TabRow(selectedTabIndex = tab.value.ordinal, containerColor = SheetBg, contentColor = GoldSoft) {
                listOf("Главная", "История", "Тарифы").forEachIndexed { i, title ->
                    Tab(selected = tab.value.ordinal == i, onClick = { tab.value = StarsTab.entries[i] }, text = { Text(title) })
                }
            }
            Spacer(Modifier.height(8.dp))
            when (tab.value) {
                StarsTab.Home -> StarsHomeTab(me.value, selectedPackKey, confirmPack, customStars, packBusy, showInvite)
                StarsTab.History -> StarsHistoryTab(ledger.value)
                StarsTab.Tariff -> StarsTariffTab(me.value)
            }
        }
        // The method dialog shows while a pack waits for confirmation. Both methods set packBusy
        // before launching, so the pay button and dismiss stay inert while the request runs.
        confirmPack.value?.let { pack ->
            StarsPayMethodDialog(
                pack = pack,
                busy = packBusy.value,
                onChooseQpay = {
                    packBusy.value = true
                    scope.launch { buyWithQpay(pack, api, context, me, packBusy, confirmPack) }
                },
                onChooseKassly = {
                    packBusy.value = true
                    scope.launch {
                        // KasslyPurchaseAction builds an action that is invoked at once inside the
                        // launched coroutine. It receives kasslyPay, and a non-null value there
                        // opens the checkout dialog below.
                        KasslyPurchaseAction(pack, api, context, me.value, { applyMe(me, it) }, packBusy, confirmPack, kasslyPay)()
                    }
                },
                onDismiss = { if (!packBusy.value) confirmPack.value = null },
            )
        }
        // On payment the ledger is invalidated and the balance is set from the server's value.
        // When the server sends none, the balance is estimated as the old balance plus the pack's
        // stars: a balance of 50 with pay.stars of 100 and onPaid(null) gives 150. With no profile
        // loaded, the base is 0 on an empty StarsMeDto.
        kasslyPay.value?.let { pay ->
            StarsKasslyCheckoutDialog(pay, api, onDismiss = { kasslyPay.value = null }, onPaid = { balance ->
                kasslyPay.value = null
                StarsBalanceStore.invalidateLedger()
                val next = balance ?: ((me.value?.balance ?: 0) + pay.stars)
                applyMe(me, (me.value ?: StarsMeDto()).copy(balance = next))
            })
        }
        // The invite sheet is its own dialog, drawn above this one while showInvite is true.
        if (showInvite.value) StarsInviteSheet(api, onDismiss = { showInvite.value = false })
    }
}

/**
 * Lists the profile's packs, then a custom-amount row and an invite row. With no profile loaded,
 * the pack list is empty but the other two rows remain.
 */
@Composable
private fun StarsHomeTab(
    me: StarsMeDto?,
    selectedPackKey: MutableState<String>,
    confirmPack: MutableState<StarsPackDto?>,
    customStars: MutableState<Int>,
    packBusy: MutableState<Boolean>,
    showInvite: MutableState<Boolean>,
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are keyed by pack id, and LazyColumn throws on duplicate keys, so pack ids must be
        // unique. The title falls back to the star count. The subtitle joins price, badge and hint
        // with dots and skips blank parts.
        items(me?.packs.orEmpty(), key = { it.id }) { p ->
            StarsRow(
                title = p.label.ifBlank { "${p.stars} ★" },
                subtitle = listOf("${p.rub} ₽ · ${p.usdt} USDT", p.badge, p.hint).filter { it.isNotBlank() }.joinToString(" · "),
                selected = selectedPackKey.value == p.id,
                onClick = remember(p) { StarsHomePackSelect(p.id, p, selectedPackKey, confirmPack) },
            )
        }
        // The fixed keys "custom" and "invite" share the key space with pack ids, so no pack may
        // use either id.
        item(key = "custom") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = remember { StarsHomeCustomStarsMinus(customStars) }) { Text("−10", color = GoldSoft) }
                Text("${customStars.value} ★", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = remember { StarsHomeCustomStarsPlus(customStars) }) { Text("+10", color = GoldSoft) }
                TextButton(onClick = remember { StarsHomeCustomPackSelect(packBusy, selectedPackKey, customStars, confirmPack) }) {
                    Text("Купить", color = GoldSoft, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The reward shown falls back to 100 stars when no profile is loaded.
        item(key = "invite") {
            StarsRow(
                title = "Пригласить друзей",
                subtitle = "+${me?.inviteReward ?: 100} ★ за каждого",
                selected = false,
                onClick = remember { StarsHomeOpenInviteSheet(showInvite) },
            )
        }
    }
}

/**
 * Null means the ledger has not loaded yet, and only the loading text shows.
 */
@Composable
private fun StarsHistoryTab(ledger: List<StarsLedgerItemDto>?) {
    if (ledger == null) {
        Text("Загрузка…", color = Muted)
        return
    }
    // The empty note does not return, so an empty LazyColumn is still laid out below it.
    if (ledger.isEmpty()) Text("Операций пока нет", color = Muted)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keyed by entry id, so duplicate ledger ids would make the list throw.
        items(ledger, key = { it.id }) { item ->
            val showDetail = remember { mutableStateOf(false) }
            // Positive deltas get an explicit plus, negatives already carry their minus, and zero
            // shows bare: 5 → "+5", −3 → "−3", 0 → "0".
            val sign = if (item.delta > 0) "+" else ""
            // The subtitle keeps the first 16 characters of createdAt with T replaced by a space.
            // An ISO-style timestamp therefore keeps its date, hours and minutes and drops seconds
            // and zone.
            StarsRow(
                title = "$sign${item.delta} ★ · ${item.reason}",
                subtitle = item.createdAt.orEmpty().take(16).replace('T', ' '),
                selected = false,
                onClick = remember { StarsHistoryShowDetailTrue(showDetail) },
            )
            // The detail dialog lists reason, meta, reference number, balance after and the full
            // createdAt, one per line. listOfNotNull drops null fields but keeps empty strings.
            if (showDetail.value) {
                AlertDialog(
                    onDismissRequest = remember { StarsHistoryShowDetailFalse(showDetail) },
                    confirmButton = { TextButton(onClick = remember { StarsHistoryShowDetailFalse(showDetail) }, content = CloseBoldText) },
                    title = { Text("$sign${item.delta} ★") },
                    text = {
                        Text(listOfNotNull(item.reason, item.meta, item.refId?.let { "№ $it" }, "Баланс после: ${item.balanceAfter} ★",
                            item.createdAt).joinToString("\n"))
                    },
                )
            }
        }
    }
}

/**
 * Without a profile, only the earned and spent line shows, with both values at 0.
 */
@Composable
private fun StarsTariffTab(me: StarsMeDto?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (me?.freeActive == true) Text("Бесплатный период до ${me.freeUntil.orEmpty()}", color = GoldSoft)
        // Each price entry is destructured into its label and price and shown on one line.
        me?.prices.orEmpty().forEach { (what, price) -> Text("$what — $price ★", color = Color.White) }
        Text("Заработано: ${me?.lifetimeEarned ?: 0} ★ · потрачено: ${me?.lifetimeSpent ?: 0} ★", color = Muted, fontSize = 12.sp)
    }
}

/**
 * A selected row gets a brighter background (14% white instead of 6%), and the whole row is the
 * click target.
 */
@Composable
private fun StarsRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = if (selected) 0.14f else 0.06f))
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (subtitle.isNotBlank()) Text(subtitle, color = Muted, fontSize = 12.sp)
    }
}

/** Picks how to pay for [pack]; the chosen method asks once more before paying. */
@Composable
private fun StarsPayMethodDialog(pack: StarsPackDto, busy: Boolean, onChooseQpay: () -> Unit, onChooseKassly: () -> Unit, onDismiss: () -> Unit) {
    // Null means the method list is showing; a kind means the confirm step for that method. The
    // value resets when the dialog leaves composition, which happens when confirmPack becomes
    // null.
    val pendingConfirm = remember { mutableStateOf<StarsPayMethodKind?>(null) }
    val kind = pendingConfirm.value
    AlertDialog(
        onDismissRequest = StarsPayMethodDismiss(onDismiss, pendingConfirm),
        title = { Text("${pack.stars} ★") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One dialog with two steps: picking a method only switches to its confirm text,
                // and payment starts only from the confirm button.
                when (kind) {
                    null -> {
                        StarsRow("QPay", "${pack.usdt} USDT с баланса кошелька", false, remember { StarsPayMethodSelectQpay(pendingConfirm) })
                        StarsRow("Картой (Kassly)", "${pack.rub} ₽ + комиссия", false, remember { StarsPayMethodSelectKassly(pendingConfirm) })
                    }
                    StarsPayMethodKind.Qpay -> Text("Списать ${pack.usdt} USDT с QPay?")
                    StarsPayMethodKind.Kassly -> Text("Оплатить ${pack.rub} ₽ картой?")
                }
            }
        },
        confirmButton = {
            if (kind != null) {
                // Built from the chosen kind and both callbacks. It is disabled while busy, and
                // its label then shows that payment is in progress.
                TextButton(onClick = StarsPayMethodChoose(kind, onChooseQpay, onChooseKassly), enabled = !busy) {
                    Text(if (busy) "Оплата…" else "Оплатить")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = if (kind != null) StarsPayMethodCloseIfIdle(busy, pendingConfirm) else onDismiss) { Text("Назад") }
        },
    )
}

/** Buys [pack] from the user's QPay balance; a custom pack is bought by its star count. */
private suspend fun buyWithQpay(
    pack: StarsPackDto,
    api: QchatApi,
    context: android.content.Context,
    me: MutableState<StarsMeDto?>,
    packBusy: MutableState<Boolean>,
    confirmPack: MutableState<StarsPackDto?>,
) {
    // The request key is the pack id plus the current time in milliseconds, so every call sends a
    // new key.
    val key = "${pack.id}-${System.currentTimeMillis()}"
    runCatching {
        // A custom pack sends its star count; every other pack sends only its id.
        if (pack.id == "custom") api.starsPurchaseCustom(StarsPurchaseCustomRequest(pack.stars, key))
        else api.starsPurchase(StarsPurchaseRequest(pack.id, key))
    }.onSuccess { res ->
        if (res.ok) {
            // On success the method dialog closes, the balance takes the server's value, and the
            // store's ledger is invalidated.
            confirmPack.value = null
            applyMe(me, (me.value ?: StarsMeDto()).copy(balance = res.balance))
            StarsBalanceStore.invalidateLedger()
            // The server's message is shown when present; otherwise the toast shows the stars
            // credited.
            Toast.makeText(context, res.message ?: "+${res.stars}★", Toast.LENGTH_SHORT).show()
        } else {
            // needUsdt, when sent, is appended with two decimals: 1.5 becomes " (не хватает 1.50
            // USDT)". String.format uses the default locale, so the decimal separator may be a
            // comma.
            val need = res.needUsdt?.let { " (не хватает ${"%.2f".format(it)} USDT)" }.orEmpty()
            Toast.makeText(context, (res.message ?: "Недостаточно средств QPay") + need, Toast.LENGTH_LONG).show()
        }
    }.onFailure {
        // On a thrown error confirmPack is not cleared, so the method dialog stays open for
        // another try.
        Toast.makeText(context, "Не удалось купить через QPay", Toast.LENGTH_LONG).show()
    }
    // Reached on every outcome, because runCatching catches every exception thrown by the request.
    packBusy.value = false
}

/** Sent once the server has credited a paid checkout: the dialog stops taking dismisses and hands over the balance. */
internal fun finishPaid(onPaid: (Int?) -> Unit, finishing: MutableState<Boolean>, balance: Int?) {
    // The flag is set first, so it already holds while onPaid runs.
    finishing.value = true
    onPaid(balance)
}

/**
 * The Kassly checkout page in a WebView. Returning from it asks the server to complete the
 * purchase; stars come only once the server has the payment.
 */
@Composable
internal fun StarsKasslyCheckoutDialog(pay: StarsKasslyPurchaseDto, api: QchatApi, onDismiss: () -> Unit, onPaid: (Int?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("Оплата ${pay.amountRub} ₽ за ${pay.stars} ★") }
    val finishing = remember { mutableStateOf(false) }
    // Passed to both the view factory and the disposable effect.
    val webView = remember { mutableStateOf<android.webkit.WebView?>(null) }
    // The proxy checkout URL is preferred; checkoutUrl is used only when the proxy URL is blank.
    val url = pay.proxyCheckoutUrl.ifBlank { pay.checkoutUrl }
    androidx.compose.runtime.DisposableEffect(Unit, effect = StarsKasslyWebViewEffect(webView))
    // Remembered without keys, so later recompositions keep the onDismiss captured first.
    val dismiss = remember { StarsKasslyCheckoutDialogDismiss(onDismiss, finishing) }
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = dismiss, content = BackIcon)
                Text(status.value, color = Color.White, fontSize = 14.sp)
            }
            Box(Modifier.fillMaxSize()) {
                // The factory receives the URL, the status text, the invoice id, onPaid and the
                // finishing flag. AndroidView calls it when it creates the view.
                androidx.compose.ui.viewinterop.AndroidView(
                    factory = StarsKasslyWebViewFactory(url, scope, status, context, api, pay.invoiceId, onPaid, finishing, webView),
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
