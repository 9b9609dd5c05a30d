/*
 * Sizes the emulated view as 240 by 160 plus extra margins on each side. For an aspect mode, a
 * base size is scaled by 2^(zoom/6) and converted to margins; the menu instead fits the screen.
 */
package com.privaza.port

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal data class ViewConfig(
    val extraX: Int,
    val extraY: Int,
    val fillScreen: Boolean = false
) {
    val width: Int get() = extraX * 2 + 240
    val height: Int get() = extraY * 2 + 160

    companion object {
        /**
         * Limits match the base caps: 240+2*648 = 1536 and 160+2*320 = 800.
         */
        const val MAX_EXTRA_X = 648
        const val MAX_EXTRA_Y = 320
        private const val STEPS = 6

        private fun base(aspect: AspectMode, screenWidth: Int, screenHeight: Int): Pair<Double, Double> {
            if (aspect != AspectMode.DEVICE) {
                return Pair(
                    (aspect.baseExtra * 2 + 240).toDouble(),
                    aspect.baseHeight.toDouble()
                )
            }
            val ratio = screenWidth.coerceAtLeast(1).toDouble() /
                screenHeight.coerceAtLeast(1).toDouble()
            return if (ratio >= 1.5) {
                // For the default 2280 by 1080 screen, ratio 2.11 gives a base of about 338 by
                // 160.
                Pair(max(242.0, 160.0 * ratio).coerceAtMost(1536.0), 160.0)
            } else {
                Pair(256.0, (256.0 / ratio).coerceAtMost(800.0))
            }
        }

        fun maxZoom(
            aspect: AspectMode,
            screenWidth: Int = 2280,
            screenHeight: Int = 1080
        ): Int {
            val (baseWidth, baseHeight) = base(aspect, screenWidth, screenHeight)
            val widthScale = 1536.0 / baseWidth
            val heightScale = 800.0 / baseHeight
            val limit = min(widthScale, heightScale)
            val step = 2.0.pow(1.0 / STEPS)
            // Counts the sixth-octave steps that fit under both caps: for 338 by 160, limit 4.55
            // allows 13, clamped to 6.
            return floor(ln(limit) / ln(step)).toInt().coerceIn(0, STEPS)
        }

        fun menu(screenWidth: Int, screenHeight: Int): ViewConfig {
            val scale = min(
                screenWidth.coerceAtLeast(1).toDouble() / 240.0,
                screenHeight.coerceAtLeast(1).toDouble() / 160.0
            )
            // At 2280 by 1080, scale 6.75 gives 337.8 wide, so extraX is 49 and extraY 0.
            return ViewConfig(
                extraX = ceil((screenWidth / scale - 240) / 2.0)
                    .toInt()
                    .coerceIn(0, MAX_EXTRA_X),
                extraY = ceil((screenHeight / scale - 160) / 2.0)
                    .toInt()
                    .coerceIn(0, MAX_EXTRA_Y),
                fillScreen = true
            )
        }

        fun create(
            aspect: AspectMode,
            zoom: Int,
            screenWidth: Int = 2280,
            screenHeight: Int = 1080
        ): ViewConfig {
            val (baseWidth, baseHeight) = base(aspect, screenWidth, screenHeight)
            val clamped = zoom.coerceIn(0, maxZoom(aspect, screenWidth, screenHeight))
            val scale = 2.0.pow(clamped.toDouble() / STEPS)
            // Rounding up makes the view at least as wide as the scaled base: zoom 6 on 338 by 160
            // gives extraX 218, extraY 80.
            val extraX = ceil((baseWidth * scale - 240) / 2.0)
                .toInt()
                .coerceIn(0, MAX_EXTRA_X)
            val extraY = ceil((baseHeight * scale - 160) / 2.0)
                .toInt()
                .coerceIn(0, MAX_EXTRA_Y)
            return ViewConfig(extraX, extraY, fillScreen = aspect == AspectMode.DEVICE)
        }
    }
}
