package com.wellalix.app.ui.chat

import com.wellalix.app.ui.stars.StarsBalanceStore

/**
 * Применяет баланс звёзд из результата списания, если сервер его вернул.
 */
internal fun applyFileSpendBalance(spend: QubiStarsSpend?) {
    // A null spend or a null balance leaves the store unchanged.
    spend?.balance?.let(StarsBalanceStore::applyBalance)
}
