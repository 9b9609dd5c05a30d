/*
 * Maps a touch on a surface to 0-to-1 coordinates within the scaled, centred view, or returns null
 * for invalid input or a point outside the view.
 */
package com.privaza.port

import kotlin.math.max
import kotlin.math.min

internal object TouchSelection {
    fun map(x: Float, y: Float, width: Int, height: Int, view: ViewConfig): Pair<Float, Float>? {
        if (width <= 0 || height <= 0 || !x.isFinite() || !y.isFinite()) return null
        // fillScreen takes the larger ratio, so the view covers the surface and may be cropped;
        // otherwise the view fits whole.
        val scale = if (view.fillScreen) {
            max(width / view.width.toFloat(), height / view.height.toFloat())
        } else {
            min(width / view.width.toFloat(), height / view.height.toFloat())
        }
        val visibleWidth = (view.width * scale).toInt()
        val visibleHeight = (view.height * scale).toInt()
        val u = (x - (width - visibleWidth) / 2) / visibleWidth
        val v = (y - (height - visibleHeight) / 2) / visibleHeight
        return if (u !in 0f..<1f || v !in 0f..<1f) null else u to v
    }
}
