/*
 * The watch app's start. With no ROM it runs the Wi-Fi inbox and shows its address as text and QR
 * code. An installed ROM is loaded and prepared on a background thread, then played on a
 * GameSurface driven by WatchInput, with an overlay of on-screen keys above it. A failure shows its
 * message with NativeBridge.report(), and the inbox takes another ROM.
 */
package com.privaza.port.wear

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.privaza.port.FAST_SPEEDS
import com.privaza.port.GameBenchmark
import com.privaza.port.GameSurface
import com.privaza.port.NativeBridge
import com.privaza.port.speedLabel
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class WearActivity : Activity(), WatchInput.Actions {
    private val lang = RomInbox.language(Locale.getDefault().toLanguageTag())
    private val rom get() = File(filesDir, "wifi-upload.gba")
    private val save get() = File(filesDir, if (GameBenchmark.isolatedSaves(this)) "benchmark.sav" else "game.sav")
    private var inbox: RomInbox? = null
    private var address = ""
    internal var surface: GameSurface? = null
        private set
    internal var input: WatchInput? = null
        private set
    private var keys: Keys? = null
    /** Crown rotation not yet turned into whole detents. */
    private var crownRest = 0f
    private val tick = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            input?.frame() ?: return
            keys?.invalidate()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (rom.exists()) open() else showInbox()
    }

    /** Starts the inbox once and returns its address, or null when no port could be opened. */
    private fun startInbox(): String? {
        if (inbox == null) try {
            val server = RomInbox(filesDir) { runOnUiThread { open() } }
            val port = server.start(PORT)
            inbox = server
            val ip = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress
            address = "http://${ip and 255}.${ip shr 8 and 255}.${ip shr 16 and 255}.${ip ushr 24}:$port/"
        } catch (_: IOException) {
            return null
        }
        return address
    }

    private fun showInbox() {
        val served = startInbox()
        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        screen.addView(label(Page.t(lang, if (served == null) "noPort" else "viaWifi")))
        if (served != null) {
            val matrix = QRCodeWriter().encode(served, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
            val pixels = IntArray(QR_SIZE * QR_SIZE) { if (matrix[it % QR_SIZE, it / QR_SIZE]) Color.BLACK else Color.WHITE }
            screen.addView(ImageView(this).apply {
                setImageBitmap(Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888))
            }, LinearLayout.LayoutParams(QR_SIZE, QR_SIZE))
            screen.addView(label(served))
        }
        setContentView(screen)
    }

    private fun open() {
        Thread({
            val error = try {
                NativeBridge.load(rom, save); NativeBridge.prepare(); null
            } catch (failure: Throwable) { failure.message ?: failure.toString() }
            runOnUiThread { if (error == null) play() else fail(error, NativeBridge.report()) }
        }, "FFTA-open").start()
    }

    private fun fail(message: String, report: String) {
        Choreographer.getInstance().removeFrameCallback(tick)
        surface = null; input = null; keys = null
        val served = startInbox()?.let { "\n\n${Page.t(lang, "viaWifi")}\n$it" } ?: ""
        setContentView(ScrollView(this).apply { addView(label("$message$served\n\n$report")) })
    }

    internal fun play() {
        inbox?.stop(); inbox = null
        val view = GameSurface(this) { message ->
            runOnUiThread { fail(message, NativeBridge.report(surface?.performance.orEmpty())) }
        }
        val watch = WatchInput(view.buttons)
        val overlay = Keys(this, watch)
        watch.actions = this
        watch.hit = overlay::hit
        view.setOnTouchListener { _, event -> !view.nameEntryActive && !view.saveSelectorActive && touch(watch, event) }
        view.addOnLayoutChangeListener { changed, _, _, _, _, _, _, _, _ -> watch.setScreen(changed.width, changed.height) }
        setContentView(FrameLayout(this).apply { addView(view); addView(overlay) })
        surface = view; input = watch; keys = overlay
        Choreographer.getInstance().postFrameCallback(tick)
    }

    private fun touch(watch: WatchInput, event: MotionEvent): Boolean {
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                watch.down(event.getPointerId(index), event.getX(index), event.getY(index))
            MotionEvent.ACTION_MOVE ->
                for (i in 0 until event.pointerCount) watch.move(event.getPointerId(i), event.getX(i), event.getY(i))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> watch.up(event.getPointerId(index), false)
            MotionEvent.ACTION_CANCEL -> for (i in 0 until event.pointerCount) watch.up(event.getPointerId(i), true)
        }
        return true
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        val watch = input
        if (watch == null || event.action != MotionEvent.ACTION_SCROLL ||
            !event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) return super.onGenericMotionEvent(event)
        // Clockwise gives a negative scroll, which moves down.
        crownRest -= event.getAxisValue(MotionEvent.AXIS_SCROLL)
        val detents = crownRest.toInt()
        crownRest -= detents
        if (detents != 0) watch.crown(detents)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val watch = input
        val bit = PAD[keyCode]
        if (watch == null || bit == null) return super.onKeyDown(keyCode, event)
        watch.hardware = watch.hardware or bit
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val watch = input
        val bit = PAD[keyCode]
        if (watch == null || bit == null) return super.onKeyUp(keyCode, event)
        watch.hardware = watch.hardware and bit.inv()
        return true
    }

    override fun toggleFast() {
        val view = surface ?: return
        view.speed = FAST_SPEEDS.firstOrNull { it > view.speed } ?: 1f
        Toast.makeText(this, speedLabel(view.speed), Toast.LENGTH_SHORT).show()
    }

    override fun toggleIso() {
        input?.let { it.iso = !it.iso }
    }

    override fun cycleScreen() {
        val view = surface ?: return
        view.videoOptions = view.videoOptions.copy(screen = (view.videoOptions.screen + 1) % 3)
    }

    override fun onResume() {
        super.onResume()
        surface?.let {
            it.appActive = true; it.onResume()
            Choreographer.getInstance().postFrameCallback(tick)
        }
    }

    override fun onPause() {
        surface?.let {
            it.appActive = false; it.onPause()
            Choreographer.getInstance().removeFrameCallback(tick)
        }
        super.onPause()
    }

    @Deprecated("Back also closes the core's save screen")
    override fun onBackPressed() {
        val view = surface
        if (view != null && view.saveSelectorActive) view.cancelSave() else super.onBackPressed()
    }

    override fun onDestroy() {
        inbox?.stop(); inbox = null
        Choreographer.getInstance().removeFrameCallback(tick)
        super.onDestroy()
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setPadding(24, 24, 24, 24)
    }

    /**
     * The six on-screen keys as solid circles with a word each, on a ring inside the round screen,
     * a held key in the second colour.
     */
    private class Keys(context: Context, private val input: WatchInput) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

        /** Centre x, centre y and radius of key [index]. */
        private fun circle(index: Int): Triple<Float, Float, Float> {
            val side = minOf(width, height).toFloat()
            val radius = side * 0.1f
            val ring = side / 2 - radius * 1.2f
            val angle = Math.toRadians(KEYS[index].second)
            return Triple(width / 2f + ring * cos(angle).toFloat(), height / 2f + ring * sin(angle).toFloat(), radius)
        }

        /** The bit of the key under the point, else 0. */
        fun hit(x: Float, y: Float): Int {
            for (index in KEYS.indices) {
                val (cx, cy, radius) = circle(index)
                if (hypot(x - cx, y - cy) <= radius) return KEYS[index].third
            }
            return 0
        }

        override fun onDraw(canvas: Canvas) {
            val held = input.touchHeld
            paint.textSize = minOf(width, height) * 0.05f
            for (index in KEYS.indices) {
                val (cx, cy, radius) = circle(index)
                val pressed = held and KEYS[index].third != 0
                paint.color = if (pressed) PRESSED else IDLE
                canvas.drawCircle(cx, cy, radius, paint)
                paint.color = if (pressed) Color.BLACK else Color.WHITE
                canvas.drawText(KEYS[index].first, cx, cy + paint.textSize / 3, paint)
            }
        }
    }

    companion object {
        private const val PORT = 8080
        private const val QR_SIZE = 160
        private const val IDLE = 0x99404858.toInt()
        private const val PRESSED = 0xE6EDC261.toInt()
        /** Word, angle on the ring (degrees, y down) and key bit. */
        private val KEYS = listOf(
            Triple("L", -135.0, 512), Triple("R", -45.0, 256), Triple("Select", 135.0, 4),
            Triple("Start", 45.0, 8), Triple("Fast", 180.0, 0x10000), Triple("Mode", 0.0, 0x20000)
        )
        private val PAD = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to 1, KeyEvent.KEYCODE_BUTTON_B to 2, KeyEvent.KEYCODE_BUTTON_SELECT to 4,
            KeyEvent.KEYCODE_BUTTON_START to 8, KeyEvent.KEYCODE_DPAD_RIGHT to 16, KeyEvent.KEYCODE_DPAD_LEFT to 32,
            KeyEvent.KEYCODE_DPAD_UP to 64, KeyEvent.KEYCODE_DPAD_DOWN to 128, KeyEvent.KEYCODE_BUTTON_R1 to 256,
            KeyEvent.KEYCODE_BUTTON_L1 to 512
        )
    }
}
