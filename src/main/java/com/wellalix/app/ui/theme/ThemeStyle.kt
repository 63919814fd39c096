/*
 * Declares seven theme style constants; their declaration order fixes each ordinal.
 */
package com.wellalix.app.ui.theme

enum class ThemeStyle { DEFAULT, QPAY, MIDNIGHT, OCEAN, EMBER, AURORA, NOIR }
