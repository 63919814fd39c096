package com.wellalix.app.ui.stars

/**
 * Private, so only this file can refer to these tabs.
 */
private enum class StarsTab { Home, History, Tariff }
