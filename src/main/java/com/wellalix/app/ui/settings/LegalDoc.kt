/*
 * Two constants select which legal text is meant: privacy or terms.
 */
package com.wellalix.app.ui.settings

enum class LegalDoc { Privacy, Terms }
