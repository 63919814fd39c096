/*
 * Holds app-wide Stars state: balance, profile record, ledger list and sheet-open flag. apply and
 * applyBalance update balance and profile together and stamp a fetch time, while set changes only
 * the balance. Stamps feed the five-minute staleness checks, and requestDismissSheet both clears
 * the open flag and fires a dismiss event.
 */
package com.wellalix.app.ui.stars

import com.wellalix.app.data.model.StarsLedgerItemDto
import com.wellalix.app.data.model.StarsMeDto
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.ranges.coerceAtLeast

object StarsBalanceStore {
    /**
     * Five minutes: 5 × 60,000 = 300,000 ms.
     */
    private const val TTL_MS = 5 * 60_000L

    @Volatile private var meTs: Long = 0L
    @Volatile private var ledgerTs: Long = 0L

    private val _balance = MutableStateFlow<Long?>(null)
    val balance = _balance.asStateFlow()

    private val _me = MutableStateFlow<StarsMeDto?>(null)
    val me = _me.asStateFlow()

    @Volatile
    var ledger: List<StarsLedgerItemDto> = emptyList()
        private set

    /**
     * Reads the profile, not the balance flow; a balance of -3 shows as "0", and with no profile
     * yet it shows an ellipsis.
     */
    fun chipLabel(): String =
        _me.value?.let { it.balance.coerceAtLeast(0) }?.toString() ?: "…"

    /**
     * One slot of extra buffer lets tryEmit pass the signal on without suspending.
     */
    private val _dismissSheet = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val dismissSheet = _dismissSheet.asSharedFlow()

    private val _sheetOpen = MutableStateFlow(false)
    val sheetOpen = _sheetOpen.asStateFlow()

    fun requestOpenSheet() {
        _sheetOpen.value = true
    }

    fun requestDismissSheet() {
        _sheetOpen.value = false
        _dismissSheet.tryEmit(Unit)
    }

    fun setSheetOpen(open: Boolean) {
        _sheetOpen.value = open
    }

    fun set(value: Long?) {
        _balance.value = value
    }

    /**
     * A null profile clears the record but leaves the balance and timestamp unchanged.
     */
    fun apply(me: StarsMeDto?) {
        _me.value = me
        if (me != null) {
            _balance.value = me.balance.toLong()
            meTs = System.currentTimeMillis()
        }
    }

    fun applyBalance(value: Int) {
        _balance.value = value.toLong()
        // With no profile yet, a default StarsMeDto is created just to carry the new balance.
        _me.value = (_me.value ?: StarsMeDto()).copy(balance = value)
        meTs = System.currentTimeMillis()
    }

    /**
     * A zero stamp means never loaded, so it counts as stale; 300,001 ms after the stamp it turns
     * stale.
     */
    fun isStale(): Boolean = meTs == 0L || System.currentTimeMillis() - meTs > TTL_MS

    fun setLedger(items: List<StarsLedgerItemDto>) {
        ledger = items
        ledgerTs = System.currentTimeMillis()
    }

    fun isLedgerStale(): Boolean = ledgerTs == 0L || System.currentTimeMillis() - ledgerTs > TTL_MS

    /**
     * Zeroing the stamp makes isLedgerStale return true while the cached items stay in place.
     */
    fun invalidateLedger() {
        ledgerTs = 0L
    }
}
