/*
 * Declares an empty class; as a plain class, each instance is equal only to itself.
 */
package com.wellalix.app.ui.components

internal class FmtVisualMarker
