package com.wellalix.app.ui.chat

// Default content type for grid items: none.
internal val giftItemsNullContentType: (Any?) -> Any? = { null }
