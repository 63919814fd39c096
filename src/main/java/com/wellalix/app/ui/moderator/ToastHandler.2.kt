package com.wellalix.app.ui.moderator

import android.content.Context

/**
 * Adapts the panel toast into a plain message callback bound to ctx.
 */
internal fun toastHandler(ctx: Context): (String) -> Unit =
    { moderatorPanelScreenToast(ctx, it) }
