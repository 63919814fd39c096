/*
 * Stateless singleton action whose invoke has no side effects at all.
 */
package com.wellalix.app.ui.chats

internal object ChatsScreenNoOp : () -> Unit { override fun invoke() {} }
