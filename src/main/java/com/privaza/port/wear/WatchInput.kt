package com.privaza.port.wear

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

class WatchInput(val output: AtomicInteger) {

    class Stick {
        var active = false
        var ax = 0f; var ay = 0f; var x = 0f; var y = 0f
        var dir = 0
        var radius = 1f
    }

    companion object {
        private const val PULSE_ON = 3; private const val PULSE_OFF = 3
        private const val MAX_PULSES = 16
        private const val TAP_MAX_MS = 320L
        private const val TWO_TAP_MS = 350L
        private const val TAP_SLOP = 0.055f          // of the watch's short side
        private const val STICK_ON = 0.38f           // engage, fraction of radius
        private const val STICK_KEEP = 0.26f         // disengage - hysteresis
        const val STICK_RADIUS = 0.15f               // of the short side: drag -> stick travel
        private const val STICK_SWITCH_DEG = 12f     // bonus for the held direction
        private const val HOLD_MS = 600L             // long press on the mode button

        private val DIRS = listOf(  // y-down: -90 = up
            0f to 16, 90f to 128, 180f to 32, -90f to 64, -180f to 32
        )
    }

    /* ---- wiring ---- */
    var hit: (x: Float, y: Float) -> Int = { _, _ -> 0 }
    var iso = false
    var actions: Actions? = null

    interface Actions {
        fun toggleFast()
        fun toggleIso()
        fun cycleScreen()
    }

    private class Finger(val id: Int, val x0: Float, val y0: Float, val down: Long, val bits: Int) {
        val gesture get() = bits == 0          // empty space = input gesture territory
        var moved = false
        var consumed = false                    // part of a two-finger chord / swipe
    }

    private val fingers = HashMap<Int, Finger>()

    val stick = Stick()
    private var stickId = -1
    private var shortSide = 1f

    var hardware = 0
    private val pulses = ArrayDeque<Int>()
    private var pulsePhase = 0
    var pulseNow = 0                         // key asserted THIS frame
        private set
    private var stickLatched = 0
    private var stickMinFrames = 0

    /* tapped on-screen keys latch a few frames so the engine's own read
       (whenever it lands this frame) is guaranteed to see them */
    private var tapLatch = 0
    private var tapFrames = 0

    /* mode button: tap cycles the screen, hold toggles iso */
    private var modeDown = 0L
    private var modeHeld = false
    private var modeHoldFired = false

    val lastTouch: Long
        get() = _lastTouch
    private var _lastTouch = 0L

    fun setScreen(w: Int, h: Int) {
        shortSide = minOf(w, h).toFloat()
        stick.radius = shortSide * STICK_RADIUS
    }

    /** queue one key pulse: held PULSE_ON frames, then released PULSE_OFF frames */
    fun pulse(key: Int) {
        if (pulses.size < MAX_PULSES) pulses.addLast(key)
    }

    fun crown(detents: Int) {
        // cap so a fast spin can't queue seconds of phantom taps
        val key = if (detents > 0) 128 else 64
        // At most 4 detents queue per call, and the queue holds no more than 4 crown pulses.
        repeat(minOf(abs(detents), MAX_PULSES / 4)) {
            if (pulses.size < MAX_PULSES / 4) pulses.addLast(key)
        }
    }

    fun clear() {
        fingers.clear(); stick.active = false; stick.dir = 0
        pulses.clear()
        tapLatch = 0; tapFrames = 0; hardware = 0; modeHeld = false
        output.set(0)
    }

    /* ---- taps ---- */
    val touchHeld: Int
        get() = fingers.values.fold(0) { a, f -> a or f.bits }

    fun down(id: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis(); _lastTouch = now
        val bits = hit(x, y)
        fingers[id] = Finger(id, x, y, now, bits)
        if (bits and 0x20000 != 0) {           // mode button: hold candidate
            modeHeld = true; modeHoldFired = false; modeDown = now
        }
    }

    fun move(id: Int, x: Float, y: Float) {
        val f = fingers[id] ?: return
        _lastTouch = SystemClock.uptimeMillis()
        if (!f.gesture || f.consumed) return
        // gesture-only drag = input stick
        if (!f.moved) {
            // A drag takes the stick only after passing the slop, and only while no other finger
            // holds it.
            if (hypot(x - f.x0, y - f.y0) < shortSide * TAP_SLOP || stick.active) return
            f.moved = true
            // take the stick: anchor under the finger
            stickId = id; stick.active = true; stick.ax = f.x0; stick.ay = f.y0; stick.dir = 0
        }
        if (stick.active && stickId == id) {
            stick.x = x; stick.y = y
            // floating anchor: dragging past radius drags the anchor along
            val dx = x - stick.ax; val dy = y - stick.ay
            val d = hypot(dx, dy)
            // Keeps the anchor exactly one radius behind the finger, so reversing direction
            // responds at once instead of first travelling back across a stretched gap.
            if (d > stick.radius) {
                stick.ax = x - dx / d * stick.radius
                stick.ay = y - dy / d * stick.radius
            }
        }
    }

    fun up(id: Int, canceled: Boolean) {
        val f = fingers[id] ?: return
        val now = SystemClock.uptimeMillis(); _lastTouch = now
        if (f.gesture) {
            if (stick.active && stickId == id && f.moved) {
                stick.active = false; stick.dir = 0
            }
            // taps on empty space: a single tap or a sweep pulses 1,
            // a two-finger tap pulses 2
            val others = fingers.values.filter { it.gesture && it !== f }
            if (!canceled && !f.consumed && !f.moved) {
                val second = others.firstOrNull()
                if (second == null) {
                    if (now - f.down <= TAP_MAX_MS) pulse(1)
                } else if (second.moved) {
                    pulse(1)              // sweep across the screen
                } else if (!second.consumed && now - second.down <= TAP_MAX_MS + TWO_TAP_MS) {
                    // Marked consumed so the second finger's own lift does not add another pulse.
                    pulse(2); second.consumed = true
                }
            }
        }
        // tapped keys latch for a few frames
        if (f.bits and 0x3FF != 0) {
            tapLatch = tapLatch or (f.bits and 0x3FF)
            tapFrames = 3
        }
        // on-screen buttons
        if (f.bits and 0x10000 != 0 && !canceled) actions?.toggleFast()
        if (f.bits and 0x20000 != 0 && modeHeld) {
            modeHeld = false
            if (!modeHoldFired && !canceled) actions?.cycleScreen()
        }
        fingers.remove(id)
    }

    fun frame() {
        val now = SystemClock.uptimeMillis()

        // mode button held -> toggle iso
        if (modeHeld && !modeHoldFired && now - modeDown > HOLD_MS) {
            modeHoldFired = true; actions?.toggleIso()
        }

        // buttons held this frame
        var bits = hardware or (touchHeld and 0x3FF)

        // tap latch
        if (tapFrames > 0) { bits = bits or tapLatch; tapFrames-- ; if (tapFrames == 0) tapLatch = 0 }

        // queued pulses
        pulseNow = 0
        if (pulses.isNotEmpty()) {
            if (pulsePhase < PULSE_ON) {
                pulseNow = pulses.first(); bits = bits or pulseNow
            }
            // Each pulse takes 6 frames, 3 held then 3 released, so repeats of one key reach the
            // engine as separate presses.
            if (++pulsePhase >= PULSE_ON + PULSE_OFF) { pulsePhase = 0; pulses.removeFirst() }
        }

        // stick: quantized in output space (after the iso rotation),
        // with a minimum latch duration for every new direction
        if (stick.active) {
            val sxn = (stick.x - stick.ax) / stick.radius
            val syn = (stick.y - stick.ay) / stick.radius
            val sx: Float; val sy: Float
            // Rotation keeps the length, so the engage and keep thresholds mean the same in both
            // modes.
            if (iso) { // rotate by 45 degrees
                sx = (sxn + syn) * 0.70710678f; sy = (syn - sxn) * 0.70710678f
            } else { sx = sxn; sy = syn }
            // The anchor follows the finger, so the length stays at most 1; the clamp only bounds
            // the values passed to quantize.
            val cx = sx.coerceIn(-1.5f, 1.5f); val cy = sy.coerceIn(-1.5f, 1.5f)
            val q = quantize(cx, cy, stick.dir)
            // stickMinFrames is set to 2 and decremented after use, so a new direction still goes
            // out on the next frame even if the stick was released.
            if (q != 0 && q != stick.dir) {
                stickLatched = q; stickMinFrames = 2  // never flip-flop in 1-2 frames
            }
            stick.dir = q
        } else stick.dir = 0

        val out = if (stick.dir != 0) stick.dir
                  else if (stickMinFrames > 0) stickLatched else 0
        bits = bits or out
        if (stickMinFrames > 0) stickMinFrames--
        // opposite directions cancel out
        if (bits and 0x30 == 0x30) bits = bits and 0x30.inv()
        if (bits and 0xC0 == 0xC0) bits = bits and 0xC0.inv()

        // Mode and fast button bits live above 0x3FF and are masked off here.
        output.set(bits and 0x3FF) // only real keys - button flags above 0x3FF never go out
    }

    /**
     * Nearest cardinal direction, with hysteresis around the held direction.
     */
    private fun quantize(x: Float, y: Float, cur: Int): Int {
        val m = hypot(x, y)
        // Hysteresis: engages at 0.38 of the radius but holds until below 0.26, e.g. with radius
        // 60 px it turns on at 22.8 px and off under 15.6 px.
        if (m < if (cur != 0) STICK_KEEP else STICK_ON) return 0
        // atan2 gives -180..180 degrees, so left is listed at both 180 and -180; otherwise a drag
        // just below the left axis would measure about 360 degrees from it and snap to up or down.
        val a = Math.toDegrees(atan2(y, x).toDouble()).toFloat()
        var best = 0; var bd = Float.MAX_VALUE
        for ((deg, bit) in DIRS) {
            var d = abs(a - deg)
            // The held direction wins until the angle passes 57 degrees from its axis instead of
            // 45, so a wobbly circle does not chatter between neighbours.
            if (bit == cur) d -= STICK_SWITCH_DEG   // own sector: sloppy circle stays clean
            if (d < bd) { bd = d; best = bit }
        }
        return best
    }
}
