/*
 * The two payment methods the chooser can confirm.
 */
package com.wellalix.app.ui.stars

internal enum class StarsPayMethodKind { Qpay, Kassly }
