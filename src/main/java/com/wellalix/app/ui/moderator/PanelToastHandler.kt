/*
 * Returns a callback that passes each message, with ctx, to moderatorPanelScreenToast.
 */
package com.wellalix.app.ui.moderator

import android.content.Context

internal fun panelToastHandler(ctx: Context): (String) -> Unit =
    { moderatorPanelScreenToast(ctx, it) }
