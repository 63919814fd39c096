package com.wellalix.app.ui.chat

// Default key selector for lazy items: no explicit key.
class DefaultItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = DefaultItemKey()
    }
}
