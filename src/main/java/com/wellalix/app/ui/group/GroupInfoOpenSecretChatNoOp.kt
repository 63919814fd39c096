package com.wellalix.app.ui.group

/**
 * Accepts an id and a label, uses neither, and returns Unit.
 */
private object GroupInfoOpenSecretChatNoOp : (Long, String) -> Unit {
    override fun invoke(id: Long, label: String) = Unit
}
