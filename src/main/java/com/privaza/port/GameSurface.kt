/*
 * Runs an emulated GBA game loop on a background thread behind a GLES 2 view. UI-thread callers
 * set the volatile fields, and the worker reads them once per frame. Touches become normalised
 * taps in a concurrent queue, which the worker drains before each gbaFrame call. Each frame the
 * worker publishes its pixel and UI buffers to FrameRenderer, requests a render, feeds samples to
 * an AudioTrack and waits for the next frame deadline. Attaching the view starts the worker, and
 * detaching it clears running and joins the thread.
 */
package com.privaza.port

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import com.privaza.port.NativeBridge.gbaFrame
import com.privaza.port.NativeBridge.gbaMenuBackground
import com.privaza.port.NativeBridge.gbaNameEntry
import com.privaza.port.NativeBridge.gbaNormalAudioReader
import com.privaza.port.NativeBridge.gbaPreferPerformanceCpu
import com.privaza.port.NativeBridge.gbaSave
import com.privaza.port.NativeBridge.gbaSaveScreen
import com.privaza.port.NativeBridge.gbaStatus
import com.privaza.port.NativeBridge.gbaTap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.LockSupport
import kotlin.math.abs

/**
 * Errors raised on the worker reach onError through post, so they arrive on the view's UI thread.
 */
class GameSurface(context: Context, val onError: (String) -> Unit) : GLSurfaceView(context) {
    val buttons = AtomicInteger(0)
    /**
     * The worker reads this reference every frame, so pointing it at another AtomicInteger
     * redirects input. Set bits mean pressed, and detaching clears only buttons.
     */
    @Volatile var inputSource: AtomicInteger = buttons
    @Volatile var appActive = true
    @Volatile internal var viewRequest = ViewRequest(AspectMode.DEVICE, 0)
    @Volatile var speed = 1f
    @Volatile var audioMode = FastAudio.NORMAL
    @Volatile var soundEnabled = true
    @Volatile var volume = 0.8f
    @Volatile var bubbleSize = 1f
    @Volatile var bubbleLength = 1f
    /**
     * Requesting a render is what makes a new option visible, because drawing only happens on
     * demand. This holds even while the loop is paused.
     */
    var videoOptions: VideoOptions
        get() = frames.videoOptions
        set(value) { frames.videoOptions = value; requestRender() }
    @Volatile var experimentalClicks = false
    @Volatile var gamePaused = false
    @Volatile var saveSelectorActive = false
    /**
     * The worker writes this from gbaNameEntry after each frame, and the touch handler reads it on
     * the UI thread.
     */
    @Volatile private var naming = false
    /**
     * These touch fields are read and written only on the UI thread.
     */
    private var downX = 0f; private var downY = 0f; private var touchingGame = false; private var downBack = false
    /**
     * The UI thread offers taps and the worker drains them. The queue is emptied while paused or
     * when clicks are not accepted.
     */
    private val taps = ConcurrentLinkedQueue<ScreenTap>()
    @Volatile private var running = false
    @Volatile var performance = "Starting..."
    private val frames = FrameRenderer(onError)
    private var worker: Thread? = null

    init {
        setEGLContextClientVersion(2)
        setPreserveEGLContextOnPause(true)
        setRenderer(frames)
        // With this mode, frames are drawn only after requestRender, which the worker calls once
        // per published frame.
        renderMode = RENDERMODE_WHEN_DIRTY
    }
    val nameEntryActive get() = naming

    /**
     * The back tap at screen centre skips the hit test and the eight-tap limit. It is still
     * discarded unless the click gate on the worker passes.
     */
    fun cancelSave() { taps.offer(ScreenTap(0.5f, 0.5f, true)) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches count only with experimental clicks, name entry or the save screen. Returning
        // false leaves the event unconsumed.
        if ((!experimentalClicks && !naming && !gbaSaveScreen()) || gamePaused || !appActive) {
            touchingGame = false
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchingGame = true; downX = event.x; downY = event.y
                downBack = (event.buttonState and MotionEvent.BUTTON_SECONDARY) != 0
            }
            MotionEvent.ACTION_UP -> {
                // A tap must move less than 48 dp on each axis, for example 144 px at density 3.
                // It must also hit the mapped game area unless naming, and no more than eight taps
                // may be pending.
                if (touchingGame && abs(event.x - downX) < 48f * resources.displayMetrics.density &&
                    abs(event.y - downY) < 48f * resources.displayMetrics.density &&
                    (naming || TouchSelection.map(event.x, event.y, width, height, frames.displayedView) != null) &&
                    taps.size < 8) {
                    // The secondary mouse button, held at the press, marks the tap as a back
                    // action; on release it is no longer in the button state.
                    taps.offer(ScreenTap(event.x / width, event.y / height, downBack))
                }
                touchingGame = false
            }
            // A cancel or a second pointer abandons the pending tap.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> touchingGame = false
        }
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        running = true
        worker = Thread({ runGame() }, "FFTA-game").also { it.start() }
    }

    override fun onDetachedFromWindow() {
        running = false
        buttons.set(0)
        // Interrupting wakes the worker from parkNanos so it sees running is false. The join waits
        // at most two seconds.
        worker?.interrupt(); worker?.join(2_000); worker = null
        super.onDetachedFromWindow()
    }

    private fun runGame() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY)
        val benchmark = GameBenchmark.create(context)
        // This reader is switched on for the loop's lifetime and switched off after it exits.
        gbaNormalAudioReader(true)
        val audio = NormalAudioOutput { message -> post { onError(message) } }
        if (GameBenchmark.preferFastCpu(context)) gbaPreferPerformanceCpu()
        val normalAudio = ShortArray(4096)
        var uiBuffers = UiBuffers(4)
        val track = try {
            // The buffer size is the platform minimum for 48 kHz 16-bit stereo, at least 4096
            // bytes, then doubled.
            val minimum = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
            AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(minimum * 2).build()
        } catch (error: Exception) { post { onError("Audio initialization: ${error.message}") }; null }
        var pixels: ByteBuffer? = null
        var count = 0; var started = true; var playing = false
        var frameCount = 0; var simulationNanos = 0L; var loopStart = System.nanoTime()
        var nextFrameNanos = loopStart
        // NaN never equals a volume and -1 matches no key. The first frame therefore always sets
        // the volume and flushes the track.
        var appliedVolume = Float.NaN; var audioKey = -1
        // The ring holds samples a non-blocking write has not yet accepted.
        val ring = ShortArray(16384); var ringCount = 0
        try { while (running) {
            // On the first paused pass the game saves, releases the buttons and stops audio. After
            // that it polls every 10 ms and resets pacing and stats, so resuming does not burst
            // frames to catch up.
            if (gamePaused || !appActive) {
                taps.clear()
                audio.active = false
                if (started) {
                    gbaSave(); buttons.set(0); track?.pause(); track?.flush()
                    ringCount = 0; started = false; playing = false
                }
                LockSupport.parkNanos(10_000_000L)
                nextFrameNanos = System.nanoTime(); loopStart = nextFrameNanos
                frameCount = 0; simulationNanos = 0
                continue
            }
            started = true
            saveSelectorActive = gbaSaveScreen()
            val request = viewRequest
            val menuBackground = gbaMenuBackground()
            val view = benchmark?.view ?: if (menuBackground) ViewConfig.menu(frames.screenWidth, frames.screenHeight)
                else ViewConfig.create(request.aspect, request.zoom, frames.screenWidth, frames.screenHeight)
            val needed = view.width * view.height * 4
            // The direct buffer is reallocated only when the size changes, at four bytes per
            // pixel; a 240x160 view needs 153600 bytes.
            if (pixels?.capacity() != needed) pixels = ByteBuffer.allocateDirect(needed).order(ByteOrder.nativeOrder())
            uiBuffers.resize(needed)
            // The benchmark has finished its frames but still has audio frames to measure.
            val drainingAudio = benchmark?.let { it.frame >= it.frames && it.audioFrames > 0 } == true
            val currentSpeed = if (drainingAudio) 4f else if (benchmark != null) 1f else speed.coerceIn(1f, 4f)
            val currentAudio = if (drainingAudio) FastAudio.NORMAL else audioMode
            val currentlyRendering = soundEnabled && (currentSpeed == 1f || currentAudio != FastAudio.SILENT) && track != null
            // At speed above 1 in NORMAL mode, sound goes through NormalAudioOutput and the track
            // stays paused.
            val fastDropping = currentlyRendering && currentSpeed > 1f && currentAudio == FastAudio.NORMAL
            audio.volume = volume; audio.active = fastDropping
            // The key encodes the audio setup; ordinal 1 at speed 2.5 gives 10 + 10 + 5 = 25. A
            // change flushes samples queued for the previous setup.
            val currentKey = when {
                !currentlyRendering -> 0
                currentSpeed == 1f -> 1
                else -> 10 + currentAudio.ordinal * 10 + (currentSpeed * 2).toInt()
            }
            if (currentKey != audioKey) {
                track?.pause(); track?.flush(); playing = false; ringCount = 0
            }
            if (drainingAudio) benchmark!!.beginAudio()
            val simulationStart = System.nanoTime()
            if (!experimentalClicks && !naming && !gbaSaveScreen()) taps.clear()
            while (true) {
                // Taps are handed to gbaTap before the frame runs and are counted in
                // deliveredClicks.
                val tap = taps.poll() ?: break
                gbaTap(tap.x, tap.y, tap.back)
                deliveredClicks.incrementAndGet()
            }
            // This view always uses zoom 0 outside menus. Its width in 160-line units is passed
            // on, so a 3:2 view gives 240 and 16:9 gives about 284.4.
            val nativeView = if (menuBackground) view
                else ViewConfig.create(request.aspect, 0, frames.screenWidth, frames.screenHeight)
            // Key input is active-low over ten buttons.
            val activeButtons = if (benchmark != null) benchmark.keys() else inputSource.get().inv() and 0x3ff
            val nativeAudioKey = if (currentAudio == FastAudio.NORMAL) 2 else 1
            // The return value is the number of samples written into normalAudio. A negative value
            // is turned into an exception carrying gbaStatus.
            count = gbaFrame(activeButtons, view.extraX, view.extraY, currentSpeed,
                currentlyRendering, nativeAudioKey, pixels!!, normalAudio,
                experimentalClicks, nativeView.width * 160f / nativeView.height,
                bubbleSize, bubbleLength, frames.screenWidth, frames.screenHeight,
                view.fillScreen, uiBuffers.pixels, uiBuffers.params, uiBuffers.background)
            naming = gbaNameEntry()
            val simulationEnd = System.nanoTime()
            val elapsed = simulationEnd - simulationStart
            simulationNanos += elapsed
            if (count < 0) throw IllegalStateException(gbaStatus())
            // publish takes the filled buffers and returns the pair to fill next. When no UI
            // buffers come back, a fresh set is allocated.
            val swap = frames.publish(pixels!!, view, uiBuffers)
            pixels = swap.first; uiBuffers = swap.second ?: UiBuffers(needed)
            requestRender()
            val renderEnd = if (benchmark != null) System.nanoTime() else 0L
            if (currentlyRendering && !fastDropping) {
                if (!playing) { track!!.play(); playing = true }
                val target = volume.coerceIn(0f, 1f)
                if (target != appliedVolume) { track!!.setVolume(target); appliedVolume = target }
                // If the pending and new samples would exceed 16384, the pending samples are
                // dropped.
                if (ringCount + count > ring.size) ringCount = 0
                normalAudio.copyInto(ring, ringCount, 0, count); ringCount += count
                // A non-blocking write takes what fits, and the remainder is shifted to the front
                // of the ring.
                val written = track?.write(ring, 0, ringCount, AudioTrack.WRITE_NON_BLOCKING) ?: 0
                if (written > 0) { ring.copyInto(ring, 0, written, ringCount); ringCount -= written }
            } else if (playing) { track?.pause(); track?.flush(); playing = false; ringCount = 0 }
            val audioEnd = if (benchmark != null) System.nanoTime() else 0L
            if (drainingAudio) benchmark!!.recordAudio(audio)
            else if (benchmark != null) benchmark.record(elapsed, track?.underrunCount ?: 0)
            // Once the benchmark and any audio drain are complete, the game pauses itself.
            if (benchmark?.let { it.frame >= it.frames && (it.audioFrames == 0 || it.audioDone) } == true) {
                benchmark.recordLoop(renderEnd - simulationEnd, audioEnd - renderEnd,
                    System.nanoTime() - audioEnd, 0, 0, System.nanoTime() - simulationStart)
                gamePaused = true; audioKey = currentKey; continue
            }
            val loopEnd = if (benchmark != null) System.nanoTime() else 0L
            // Every 120 loops the performance text is updated and the game is saved. For example,
            // 240 ms of simulation at 2x gives 1.00 ms.
            if (++frameCount >= 120) {
                val now = System.nanoTime()
                val fps = frameCount * 1_000_000_000.0 / (now - loopStart)
                val simulationMs = simulationNanos / 1_000_000.0 / frameCount / currentSpeed
                val underruns = track?.underrunCount ?: 0
                performance = "Game loop: %.1f FPS\nSimulation: %.2f ms/frame\nSpeed: %.1fx\nAudio underruns: %d\n".format(fps, simulationMs, currentSpeed, underruns)
                val beforeSave = if (benchmark != null) System.nanoTime() else 0L
                gbaSave()
                val saveEnd = if (benchmark != null) System.nanoTime() else 0L
                val saveNanos = saveEnd - beforeSave
                val reportNanos = if (benchmark != null) System.nanoTime() - saveEnd else 0L
                loopStart = System.nanoTime(); frameCount = 0; simulationNanos = 0
                if (benchmark != null) {
                    benchmark.recordLoop(renderEnd - simulationEnd, audioEnd - renderEnd,
                        loopEnd - audioEnd, saveNanos, reportNanos, System.nanoTime() - simulationStart)
                }
            } else {
                benchmark?.recordLoop(renderEnd - simulationEnd, audioEnd - renderEnd,
                    loopEnd - audioEnd, 0, 0, System.nanoTime() - simulationStart)
            }
            if (benchmark == null || benchmark.paced) {
                // Frame deadline at the GBA refresh rate (about 59.7275 Hz).
                val frameNanos = 16_742_706L
                nextFrameNanos += frameNanos
                val now = System.nanoTime()
                // If more than four frames (about 67 ms) behind, the deadline jumps to now instead
                // of rushing to catch up.
                if (now - nextFrameNanos > frameNanos * 4) nextFrameNanos = now
                while (running && System.nanoTime() < nextFrameNanos)
                    // Parking in slices of at most 2 ms keeps the wait responsive to running
                    // turning false.
                    LockSupport.parkNanos((nextFrameNanos - System.nanoTime()).coerceAtMost(2_000_000))
            }
            audioKey = currentKey
        } } catch (error: Throwable) { gamePaused = true; post { onError(error.stackTraceToString()) } }
        audio.close()
        gbaNormalAudioReader(false)
        // A final save runs on every exit path, and its errors are ignored.
        try { gbaSave() } catch (_: Throwable) {}
        try { track?.pause(); track?.flush(); track?.release() } catch (_: Exception) {}
    }

    /**
     * The click counter is shared by all instances.
     */
    companion object { val deliveredClicks = AtomicInteger(0) }
}
