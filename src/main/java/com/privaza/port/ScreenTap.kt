/*
 * Immutable tap position with a back flag that defaults to false.
 */
package com.privaza.port

internal data class ScreenTap(val x: Float, val y: Float, val back: Boolean = false)
