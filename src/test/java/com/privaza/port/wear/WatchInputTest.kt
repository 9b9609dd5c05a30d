/*
 * Checks how WatchInput turns touches, the crown and hardware key bits into button bits in the
 * shared AtomicInteger, one frame() call at a time, on a 400 by 400 screen.
 */
package com.privaza.port.wear

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

/** Job 4's rules in WatchInput: what touches and the crown become, frame by frame. */
@RunWith(RobolectricTestRunner::class)
class WatchInputTest {
    private val output = AtomicInteger()
    private val input = WatchInput(output).apply { setScreen(400, 400) }

    /**
     * Calls frame() count times and records the output after each, so a list index is a frame
     * number.
     */
    private fun frames(count: Int) = List(count) { input.frame(); output.get() }

    @Test fun tapIsAForThreeFramesThenReleased() {
        input.down(0, 200f, 200f)
        input.up(0, false)
        assertEquals(listOf(1, 1, 1, 0, 0, 0, 0), frames(7))
    }

    @Test fun isoModeTurnsTheStickBy45Degrees() {
        input.down(0, 200f, 200f)
        input.move(0, 240f, 170f)
        assertEquals(16, frames(1)[0])
        input.iso = true
        input.move(0, 240f, 170f)
        assertEquals(64, frames(1)[0])
    }

    @Test fun crownPulsesUpAndDownAndCapsAFastSpin() {
        input.crown(-1)
        assertEquals(listOf(64, 64, 64, 0, 0, 0), frames(6))
        input.crown(10)
        // A spin of ten gives only 12 frames of 128 in 60, so the pulses stop at four of three
        // frames each.
        assertEquals(4 * 3, frames(60).count { it == 128 })
    }

    @Test fun oppositeKeysCancel() {
        // 16 and 32 set together drop out, leaving only 1.
        input.hardware = 16 or 32 or 1
        assertEquals(1, frames(1)[0])
        input.hardware = 64 or 128 or 512
        assertEquals(512, frames(1)[0])
    }
}
