/*
 * Key selector that uses each radio station's id as its key.
 */
package com.wellalix.app.ui.clips

internal val RadioStationIdSelector: (RadioStationDto) -> Any = { it.id }
