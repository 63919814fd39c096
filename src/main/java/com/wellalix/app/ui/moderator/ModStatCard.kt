/*
 * Stat card data; the tip defaults empty and the click handler defaults null.
 */
package com.wellalix.app.ui.moderator

internal data class ModStatCard(val key: String, val value: String, val tip: String = "", val onClick: (() -> Unit)? = null)
