package com.wellalix.app.data.local

/** App colour theme with its display label. */
enum class ThemeMode(val label: String) {
    /**
     * The label is display text only, so compare modes by constant, not by label.
     */
    SYSTEM("Системная"),
    LIGHT("Светлая"),
    DARK("Тёмная"),
    QPAY("QPay"),
    MIDNIGHT("Полночь"),
    OCEAN("Океан"),
    EMBER("Ember"),
    AURORA("Аврора"),
    NOIR("Noir"),
}
