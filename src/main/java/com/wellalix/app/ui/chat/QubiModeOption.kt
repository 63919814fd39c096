/*
 * Holds one selectable mode as four strings, compared by value as a data class.
 */
package com.wellalix.app.ui.chat

data class QubiModeOption(val id: String, val label: String, val art: String, val plaque: String)
