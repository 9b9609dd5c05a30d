/*
 * Launches WearActivity from the package's launch intent under Robolectric and drives it end to
 * end: the inbox screen and its HTTP server, a ROM sent over HTTP, and a game surface fed a
 * made-up cartridge through NativeBridge. Each test starts with launch() or playMadeUpCartridge(),
 * which set controller, and close() tears the activity down afterwards. With the choreographer
 * paused, nothing advances unless idleUntil runs the main looper in 16 ms steps while the real
 * clock sleeps, so assertions wait on conditions, not frame counts.
 */
package com.privaza.port.wear

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privaza.port.NativeBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The app as the launcher starts it: inbox screen, opening a ROM, and the game screen's loop and controls. */
@RunWith(RobolectricTestRunner::class)
class WearActivityTest {
    private lateinit var controller: ActivityController<WearActivity>
    private val activity get() = controller.get()

    private fun launch() {
        // The host's vsync comes with the clock, as on a watch, instead of at once.
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(WearActivity::class.java, intent).setup()
    }

    @After fun close() {
        controller.pause().stop().destroy()
    }

    /** Runs the main looper in step with the clock until [done], for at most five seconds. */
    private fun idleUntil(done: () -> Boolean): Boolean {
        // 300 rounds of about 16 ms is roughly 4.8 seconds; done is checked before each round, so
        // a condition already true costs no wait.
        repeat(300) {
            if (done()) return true
            Thread.sleep(16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        return done()
    }

    /**
     * Joins the text of every TextView under the view, depth first, one per line; any other view
     * adds an empty line.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("\n") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private val screen get() = texts(activity.window.decorView)

    /**
     * A 4096-byte image, all zero except the code's bytes copied in at offset 172 and one set byte
     * at 178.
     */
    private fun cartridge(code: String = "AFXE") = ByteArray(4096).also { code.toByteArray().copyInto(it, 172); it[178] = 0x96.toByte() }

    /** The game screen behind the cartridge check: the made-up cartridge goes straight to the core. */
    private fun playMadeUpCartridge() {
        launch()
        // Loads the image straight into the core, past the inbox and its check, with the save in
        // the app's files directory; 1 is taken as success.
        assertEquals(1, NativeBridge.gbaLoadRom(cartridge(), File(activity.filesDir, "game.sav").path))
        activity.play()
        // Waits until the surface is laid out and the core's status mentions frames.
        assertTrue(idleUntil { activity.surface!!.width > 0 && NativeBridge.gbaStatus().contains("frame") })
    }

    /** A finger touch, or with [mouse] a mouse event whose held buttons are [buttons]. */
    private fun touch(action: Int, vararg points: Pair<Float, Float>, mouse: Boolean = false, buttons: Int = 0) {
        val tool = if (mouse) MotionEvent.TOOL_TYPE_MOUSE else MotionEvent.TOOL_TYPE_FINGER
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = tool } }
        val coordinates = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same uptime; the source tells the activity whether this
        // came from a mouse or the touchscreen.
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, properties,
            coordinates, 0, buttons, 1f, 1f, 0, 0, if (mouse) InputDevice.SOURCE_MOUSE else InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    private fun key(action: Int, code: Int) = activity.dispatchKeyEvent(KeyEvent(action, code))

    /** Taps the core has taken so far. */
    private fun tapCount() = Regex("taps ([0-9]+)").find(NativeBridge.gbaStatus())!!.groupValues[1].toInt()

    @Test fun withNoRomTheWatchShowsTheInboxAddressThatServesThePage() {
        launch()
        val address = Regex("http://[0-9.]+:([0-9]+)/").find(screen)
        assertTrue(screen, screen.contains("Receiving over Wi-Fi") && address != null)
        val page = URL("http://127.0.0.1:${address!!.groupValues[1]}/").openConnection() as HttpURLConnection
        assertTrue(page.inputStream.use { String(it.readBytes()) }.startsWith("<!doctype html>"))
    }

    private fun upload(port: String, code: String = "AFXE"): String {
        // Sends the whole 4096-byte image as one chunk at offset 0 marked last; nanoTime gives
        // each call its own batch value.
        val upload = URL("http://127.0.0.1:$port/upload?name=rom.gba&batch=${System.nanoTime()}&last=1&offset=0&total=4096&size=4096&pos=0")
            .openConnection() as HttpURLConnection
        upload.requestMethod = "POST"; upload.doOutput = true
        upload.outputStream.use { it.write(cartridge(code)) }
        return upload.inputStream.use { String(it.readBytes()) }
    }

    @Test fun madeUpCartridgeSentToTheWatchIsRefusedThereWithTheReportAndTheInboxTakesAnother() {
        launch()
        val port = Regex(":([0-9]+)/").find(screen)!!.groupValues[1]
        assertTrue(upload(port).contains("\"pending\":true"))
        // The reply comes first, so the refusal is awaited on screen.
        assertTrue(screen, idleUntil { screen.contains("ROM mismatch") })
        // The report still shows the inbox address with the same port, so the inbox keeps serving.
        assertTrue(screen, screen.contains("SHA1: ") && screen.contains("Status: ") && screen.contains(":$port/"))
        // Another cartridge code: accepted for install, then refused by the inbox itself.
        assertTrue(upload(port, "BPEE").contains("\"pending\":true"))
    }

    @Test fun gameLoopRunsAtTheHandheldsRateAndSavesEvery120FramesAndOnPause() {
        playMadeUpCartridge()
        val surface = activity.surface!!
        val save = File(activity.filesDir, "game.sav")
        assertTrue(idleUntil { save.exists() && save.readText().startsWith("frames ") })
        // The saved count must be a multiple of 120, such as 120 or 240.
        assertEquals(0, Regex("frames ([0-9]+)").find(save.readText())!!.groupValues[1].toInt() % 120)
        val fps = Regex("Game loop: ([0-9.]+) FPS").find(surface.performance)!!.groupValues[1].toDouble()
        // 30 to 61 FPS at speed 1.0x passes as the handheld rate on a host clock.
        assertTrue(surface.performance, fps in 30.0..61.0 && surface.performance.contains("Speed: 1.0x"))
        save.delete()
        // With the file deleted, only a save made on pause can make it non-empty again.
        controller.pause()
        assertTrue(idleUntil { save.length() > 0 })
    }

    @Test fun twoFingerTapGivesBAndADragRightGivesRight() {
        playMadeUpCartridge()
        val buttons = activity.surface!!.buttons
        val x = activity.surface!!.width / 2f; val y = activity.surface!!.height / 2f
        touch(MotionEvent.ACTION_DOWN, x - 20 to y)
        // The second finger's index 1 goes in the action's pointer-index bits; both points are
        // listed, the first unchanged.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20 to y, x + 20 to y)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20 to y, x + 20 to y)
        touch(MotionEvent.ACTION_UP, x - 20 to y)
        // Two fingers at x-20 and x+20, lifted together, show as 2 and then are released to 0.
        assertTrue(idleUntil { buttons.get() == 2 })
        assertTrue(idleUntil { buttons.get() == 0 })
        touch(MotionEvent.ACTION_DOWN, x to y)
        touch(MotionEvent.ACTION_MOVE, x + 60 to y)
        // A 60-pixel move right of the down point shows as 16 while the finger is held.
        assertTrue(idleUntil { buttons.get() == 16 })
    }

    @Test fun tapsReachTheCoresSaveScreenAndNameEntryAndBackCancelsTheSave() {
        playMadeUpCartridge()
        val surface = activity.surface!!
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT)
        assertTrue(idleUntil { surface.saveSelectorActive })
        // Select is released before the tap so that only the tap changes state.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_SELECT)
        val taps = tapCount()
        val x = surface.width / 2f; val y = surface.height / 2f
        touch(MotionEvent.ACTION_DOWN, x to y)
        touch(MotionEvent.ACTION_UP, x to y)
        assertTrue(idleUntil { !surface.saveSelectorActive })
        // Exactly one more tap reached the core, and it closed the save screen.
        assertTrue(NativeBridge.gbaStatus(), NativeBridge.gbaStatus().contains("taps ${taps + 1}"))
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT)
        assertTrue(idleUntil { surface.saveSelectorActive })
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        assertTrue(idleUntil { !surface.saveSelectorActive })
        // Name entry takes a tap anywhere, even off the game's image.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)
        assertTrue(idleUntil { surface.nameEntryActive })
        // A click with the mouse's secondary button is a back tap, which name entry keeps open.
        val before = tapCount()
        // A mouse down with the secondary button held, near the top-left corner at 2, 2.
        touch(MotionEvent.ACTION_DOWN, 2f to 2f, mouse = true, buttons = MotionEvent.BUTTON_SECONDARY)
        touch(MotionEvent.ACTION_UP, 2f to 2f, mouse = true)
        assertTrue(idleUntil { NativeBridge.gbaStatus().contains("taps ${before + 1}") })
        // The back tap counted in the core, yet name entry stays open.
        assertTrue(surface.nameEntryActive)
        touch(MotionEvent.ACTION_DOWN, 2f to 2f)
        touch(MotionEvent.ACTION_UP, 2f to 2f)
        assertTrue(idleUntil { !surface.nameEntryActive })
    }

    @Test fun onScreenKeysStepTheSpeedAndScreenModeAndTheCrownMovesDown() {
        playMadeUpCartridge()
        val surface = activity.surface!!
        val side = minOf(surface.width, surface.height) / 2f
        val y = surface.height / 2f
        // The keys sit 0.7 of half the shorter side left and right of centre, at mid height: on
        // 400 by 400, side is 200, so fast is at x 60 and mode at x 340.
        val fast = surface.width / 2f - side * 0.7f; val mode = surface.width / 2f + side * 0.7f
        // Each tap on the left key steps the speed, read right after the up: 1.5, 2, 3, 4, then
        // back to 1.
        val speeds = List(5) { touch(MotionEvent.ACTION_DOWN, fast to y); touch(MotionEvent.ACTION_UP, fast to y); surface.speed }
        assertEquals(listOf(1.5f, 2f, 3f, 4f, 1f), speeds)
        val screens = List(3) { touch(MotionEvent.ACTION_DOWN, mode to y); touch(MotionEvent.ACTION_UP, mode to y); surface.videoOptions.screen }
        assertEquals(listOf(1, 2, 0), screens)
        touch(MotionEvent.ACTION_DOWN, mode to y)
        // Holding the right key turns on iso instead, and releasing it afterwards leaves the mode
        // at 0, so a hold does not also step it.
        assertTrue(idleUntil { activity.input!!.iso })
        touch(MotionEvent.ACTION_UP, mode to y)
        assertEquals(0, surface.videoOptions.screen)
        val coordinates = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_SCROLL, -1f) }
        val now = SystemClock.uptimeMillis()
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
            arrayOf(MotionEvent.PointerProperties()), arrayOf(coordinates), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0))
        // A rotary-encoder scroll of -1 shows as 128, the bit the test name calls down.
        assertTrue(idleUntil { surface.buttons.get() == 128 })
    }
}
