package com.wellalix.app.ui.search

// Content type used for every item: none
class MessageNullContentType : Function1<Any?, Nothing?> {
    /**
     * Every item reports the same null content type, whatever it is.
     */
    override fun invoke(it: Any?): Nothing? {
            return null
        }
}
