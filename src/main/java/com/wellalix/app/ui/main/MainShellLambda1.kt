package com.wellalix.app.ui.main

/**
 * No-op callback; all four arguments, including a null file name, are ignored.
 */
internal object MainShellLambda1 : Function4<Long, String, String, String?, Unit> {
    override fun invoke(timestamp_: Long, tag_: String, type_: String, fileName_: String?) = Unit
}
