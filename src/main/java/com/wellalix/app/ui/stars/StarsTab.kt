package com.wellalix.app.ui.stars

/**
 * The stars sheet's tabs, shared with its refresh.
 */
internal enum class StarsTab { Home, History, Tariff }
