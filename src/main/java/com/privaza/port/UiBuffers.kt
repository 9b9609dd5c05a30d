/*
 * Holds two direct native-order byte buffers and a float array; of these, only background is ever
 * replaced.
 */
package com.privaza.port

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class UiBuffers(bytes: Int) {
    val pixels: ByteBuffer = ByteBuffer
        .allocateDirect(3379200)
        .order(ByteOrder.nativeOrder())
    val params: FloatArray = FloatArray(99)
    var background: ByteBuffer = ByteBuffer
        .allocateDirect(bytes)
        .order(ByteOrder.nativeOrder())
        private set

    /**
     * Reallocates only when the capacity differs, which drops the old contents; references to the
     * previous buffer go stale.
     */
    fun resize(bytes: Int) {
        if (background.capacity() != bytes) {
            background = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
        }
    }
}
