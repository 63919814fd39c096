/*
 * Stores the app language in preferences by its code value.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLanguage(lang: AppLanguage) {
    this[AppPreferences.LANGUAGE] = lang.code
}
