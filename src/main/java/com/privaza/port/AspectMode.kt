/*
 * Lists the selectable aspect modes, each with a display label, a baseExtra value and a baseHeight
 * that is 160 except for SQUARE's 256.
 */
package com.privaza.port

enum class AspectMode(val label: String, val baseExtra: Int, val baseHeight: Int = 160) {
    GBA("3:2 Original", 0),
    WIDE("16:10", 8),
    WIDESCREEN("16:9", 22),
    PHONE("20:9", 58),
    ULTRAWIDE("21:9", 66),
    SUPERWIDE("32:9", 164),
    SQUARE("1:1", 8, 256),
    NOTE10("19:9", 49),
    DEVICE("Full screen", 49);
}
