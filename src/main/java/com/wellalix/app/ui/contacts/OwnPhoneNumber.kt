/*
 * Fetches the device's own number through PhoneBookHelper and turns a null result into an empty
 * string.
 */
package com.wellalix.app.ui.contacts

import android.content.Context

import com.wellalix.app.media.PhoneBookHelper

suspend fun ownPhoneNumberOrEmpty(context: Context): String {
    return PhoneBookHelper.ownPhoneNumber(context).orEmpty()
}
