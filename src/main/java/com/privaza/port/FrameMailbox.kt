/*
 * Synchronized one-slot handoff: publish replaces the pending frame and returns the displaced or
 * spare one for reuse, acquire takes the pending frame, and release parks it as spare.
 */
package com.privaza.port

internal class FrameMailbox<T> {
    private var pending: T? = null
    private var spare: T? = null

    @Synchronized
    fun publish(frame: T): T? {
        var reclaimed = pending
        if (reclaimed == null) {
            reclaimed = spare
            spare = null
        }
        pending = frame
        return reclaimed
    }

    @Synchronized
    fun acquire(): T? {
        val frame = pending
        pending = null
        return frame
    }

    @Synchronized
    fun release(frame: T) {
        spare = frame
    }
}
