/*
 * Every field has a default, so QubiModelTheme() gets accent 0xFF2AABEE and art "thinking".
 */
package com.wellalix.app.ui.chat

data class QubiModelTheme(val accent: Long = 0xFF2AABEEL, val label: String = "", val sub: String = "", val art: String = "thinking")
