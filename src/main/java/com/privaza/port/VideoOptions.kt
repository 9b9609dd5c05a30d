/*
 * Immutable bundle of video settings; any field left out takes the default shown.
 */
package com.privaza.port

data class VideoOptions(
    val screen: Int = 0,
    val brightness: Float = 1f,
    val darken: Float = -1f,
    val response: Int = 0,
    val grid: Int = 0,
    val scaling: Int = 1,
    val vsync: Boolean = true,
    val fullscreen: Boolean = true
)
