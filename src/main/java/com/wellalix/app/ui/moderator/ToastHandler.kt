/*
 * Wraps a Context as a string callback that shows a toast; toastHandler instead returns a lambda
 * forwarding each message to moderatorPanelScreenToast.
 */
package com.wellalix.app.ui.moderator

import android.content.Context

/** Показывает тост с переданным текстом. */
internal class ToastHandler(
  private val context: Context,
) : (String) -> Unit {
  override fun invoke(message: String) = toast(context, message)
}

internal fun toastHandler(ctx: Context): (String) -> Unit =
    { moderatorPanelScreenToast(ctx, it) }
