/*
 * Replays a recorded key script frame by frame and writes timing, camera, character, audio and
 * checkpoint reports into the cache directory. keys() maps the current frame to a key mask, and
 * record() takes that frame's duration, writes its rows and advances the frame counter.
 * recordLoop() logs loop phase times against the frame record() last counted. beginAudio() and
 * recordAudio() count audio batches on their own. Instances come only from create(), which first
 * configures the native core from intent extras and returns null while enabled() is false; every
 * writer closes once frame reaches frames.
 */
package com.privaza.port

import android.app.Activity
import android.content.Context
import java.io.File

internal class GameBenchmark private constructor(
    context: Activity, val frames: Int, val paced: Boolean, val view: ViewConfig
) {
    /**
     * The context is an Activity, so every extra is read from its intent.
     */
    private val characterMetrics = context.intent
        .getBooleanExtra("ffta_benchmark_metrics", true)
    private val profileUi = context.intent.getBooleanExtra("ffta_benchmark_profile_ui", false)
    /**
     * Filled by gbaUiTimings only when profileUi is set; slots 0 to 2, 5 and 6 are written as
     * milliseconds and slots 3 and 4 as raw counts.
     */
    private val uiTimings = LongArray(7)
    /**
     * Clamped to 0..120; with 0, the first recordAudio call already writes the report, because a
     * count of 1 is not below 0.
     */
    val audioFrames = context.intent
        .getIntExtra("ffta_benchmark_audio_frames", 0).coerceIn(0, 120)
    private val audioReport = File(context.cacheDir, "benchmark-normal-audio.csv")
    private var audioCount = 0
    private var audioStart = 0L
    var audioDone = false
        private set
    private val report = File(context.cacheDir, "benchmark.csv")
    private val checkpoints = File(context.cacheDir, "benchmark-hashes.txt")
    private val camera = File(context.cacheDir, "benchmark-camera.csv").bufferedWriter()
    private val characters = File(context.cacheDir, "benchmark-characters.csv").bufferedWriter()
    /**
     * The header is written at construction, so the file has it even if recordLoop is never
     * called.
     */
    private val loopReport = File(context.cacheDir, "benchmark-loop.csv").bufferedWriter().apply {
        write("frame,publication_ms,audio_ms,measurement_ms,save_ms,diagnostics_ms,total_ms\n")
    }
    /**
     * Set once the writer is closed, so later recordLoop calls do not write to a closed stream.
     */
    private var loopClosed = false
    /**
     * -1 means no fixed snapshot frame, and record() then takes its snapshot on name entry
     * instead.
     */
    private val snapshotFrame = context.intent
        .getIntExtra("ffta_benchmark_snapshot_frame", -1)
    /**
     * Holds at most 120 frame durations before record() turns them into one summary row.
     */
    private val times = ArrayList<Long>(120)
    /**
     * The first line must be the version tag; each later non-blank line needs a decimal frame and
     * a hex key mask, so "300 3fe" becomes (300, 0x3fe). Sorting by frame lets keys() scan forward
     * only.
     */
    private val points = runCatching { File(context.filesDir, "benchmark.input").readLines()
        .also { require(it.firstOrNull()?.trim() == "gba-input v1") { "Invalid benchmark input" } }
        .drop(1).filter { it.isNotBlank() }.map {
            val p = it.trim().split(Regex("\\s+"))
            p[0].toLong() to p[1].toInt(16)
        }.sortedBy { it.first } }
        // A script that fails to read or parse closes the writers opened above before it throws.
        .onFailure { camera.close(); characters.close(); loopReport.close() }.getOrThrow()
    /**
     * Index of the first event whose frame is still ahead of the current frame; it never moves
     * back.
     */
    private var cursor = 0
    var frame = 0
        private set
    private var frameSnapshot = false

    private var nameSnapshot = false

    init {
        // An empty script is rejected, so keys() always has an event to fall back on once the
        // cursor moves; the writers are closed first.
        if (points.isEmpty()) { camera.close(); characters.close(); loopReport.close() }
        require(points.isNotEmpty()) { "Benchmark input contains no events" }
        characters.write("frame,roster_valid,present,drawn,ids,drawn_ids,duplicates,missing_positions\n")
        // The UI columns are added under the same profileUi test that record() uses, so each row
        // matches its header.
        camera.write(
            "frame,hofs,vofs,keys,frame_ms,audio_underruns" +
                (if (profileUi) ",ui_capture_ms,ui_setup_ms,ui_export_ms,ui_rows,ui_active,raster_ms,zoom_ms" else "") +
                "\n"
        )
        // writeText truncates, so each run starts these two files fresh.
        report.writeText("frame,mean_ms,p95_ms,max_ms\n")
        checkpoints.writeText("Debug replay; isolated benchmark.sav\n")
    }

    fun beginAudio() {
        // A zero start marks "not begun"; only the first call sets the start time.
        if (audioStart == 0L) audioStart = System.nanoTime()
    }

    fun recordAudio(output: NormalAudioOutput) {
        // After the target is reached, each further call rewrites the file with the newer totals,
        // and audioDone stays true.
        audioCount++
        if (audioCount < audioFrames) return
        audioReport.writeText(
            "batches,speed,elapsed_ms,written_samples,played_pairs,underruns\n" +
                "$audioCount,4,${(System.nanoTime() - audioStart) / 1_000_000.0},${output.writtenSamples},${output.playedPairs},${output.underruns}\n"
        )
        audioDone = true
    }

    fun recordLoop(publication: Long, audio: Long, measurement: Long, save: Long, diagnostics: Long, total: Long) {
        if (loopClosed) return
        // The row is labelled frame - 1, the frame record() last counted; values arrive in
        // nanoseconds and are written as milliseconds.
        loopReport.write(
            "${frame - 1},${publication / 1_000_000.0},${audio / 1_000_000.0},${measurement / 1_000_000.0},${save / 1_000_000.0},${diagnostics / 1_000_000.0},${total / 1_000_000.0}\n"
        )
        // Flushes every 120 frames so most rows reach disk even if the run stops early.
        if (frame % 120 == 0) loopReport.flush()
        if (frame == frames) {
            loopReport.close()
            loopClosed = true
        }
    }

    fun keys(): Int {
        // Turns native character metrics on 1201 frames before the end; with the default 9600
        // frames that is frame 8399, the first frame for which record() writes character rows.
        if (characterMetrics && frame == frames - 1201) NativeBridge.gbaCharacterMetrics(true)
        // Skips every event at or before the current frame; with events at frames 0 and 300, frame
        // 299 returns the frame-0 mask and frame 300 the frame-300 mask.
        while (cursor < points.size && points[cursor].first <= frame) cursor++
        // Before the first recorded event every key is reported as released.
        return if (cursor == 0) 0x3ff else points[cursor - 1].second
    }

    fun record(nanos: Long, audioUnderruns: Int) {
        // Without a fixed snapshot frame, the snapshot is taken once, the first time the
        // name-entry screen is reported.
        if (snapshotFrame < 0 && !nameSnapshot && NativeBridge.gbaNameEntry()) {
            NativeBridge.gbaBenchmarkSnapshot(false); nameSnapshot = true
        }
        if (!frameSnapshot && snapshotFrame >= 0 && frame >= snapshotFrame) {
            // Throws with the native status text when the snapshot call returns zero or less.
            check(NativeBridge.gbaBenchmarkSnapshot(false) > 0) { NativeBridge.gbaStatus() }
            frameSnapshot = true
        }
        // Horizontal and vertical offsets are packed as 9 bits each; a negative value means none.
        val position = NativeBridge.gbaCamera()
        if (profileUi) NativeBridge.gbaUiTimings(uiTimings)
        // Calling keys() here also moves the cursor forward, and an offset of -1 is written for
        // both axes when there is no camera.
        camera.write(listOf(frame, if (position < 0) -1 else position and 0x1ff,
            if (position < 0) -1 else (position ushr 9) and 0x1ff, keys(), nanos / 1_000_000.0, audioUnderruns)
            .joinToString(",") + (if (profileUi) {
                ",${uiTimings[0] / 1_000_000.0},${uiTimings[1] / 1_000_000.0}," +
                    "${uiTimings[2] / 1_000_000.0},${uiTimings[3]},${uiTimings[4]}," +
                    "${uiTimings[5] / 1_000_000.0},${uiTimings[6] / 1_000_000.0}"
            } else "") + "\n")
        if (characterMetrics && frame >= frames - 1201) characters.write(NativeBridge.gbaCharacters() + "\n")
        // The frame counter rises only here, so frame counts the frames recorded so far.
        times += nanos; frame++
        if (times.size >= 120 || frame == frames) {
            // Sorting in place gives the percentile by index: with 120 samples, p95 is index 113
            // and the maximum is the last entry.
            times.sort()
            report.appendText(listOf(frame, times.average() / 1_000_000.0,
                times[((times.size - 1) * 0.95).toInt()] / 1_000_000.0, times.last() / 1_000_000.0).joinToString(",") + "\n")
            times.clear()
            camera.flush()
        }
        // Diagnostics are taken at frame 600, 1200 and 600 frames before the end, and at the end;
        // with 600 frames, frame 600 is also the end and is written once.
        if (frame == 600 || frame == frames - 1200 || frame == frames - 600 || frame == frames) {
            checkpoints.appendText("Replay frame $frame\n${NativeBridge.gbaDiagnostics()}")
        }
        if (frame == frames) {
            // Closes both writers and turns native character metrics off, then writes the final
            // marker so a finished run can be told apart.
            camera.close(); characters.close(); NativeBridge.gbaCharacterMetrics(false); checkpoints.appendText("COMPLETE\n")
        }
    }

    companion object {
        /**
         * Returns true whenever benchmark mode is off; otherwise it follows the fast-CPU extra.
         */
        fun preferFastCpu(context: Context) = !enabled(context) ||
            (context as? Activity)?.intent?.getBooleanExtra("ffta_benchmark_fast_cpu", false) == true
        fun isolatedSaves(context: Context) = enabled(context)
        // Benchmark mode is switched off in this build.
        fun enabled(context: Context) = false
        fun create(context: Context): GameBenchmark? {
            if (!enabled(context)) return null
            val intent = (context as Activity).intent
            if (intent.getBooleanExtra("ffta_benchmark_state", false)) {
                // Loads the saved core snapshot before any settings or the instance exist.
                check(NativeBridge.gbaBenchmarkSnapshot(true) > 0) { NativeBridge.gbaStatus() }
            }
            NativeBridge.gbaUiProfile(
                intent.getBooleanExtra("ffta_benchmark_profile_ui", false),
                intent.getBooleanExtra("ffta_benchmark_reference_ui", false)
            )
            NativeBridge.gbaReferenceFrame(intent.getBooleanExtra("ffta_benchmark_reference_frame", false))
            NativeBridge.gbaReferenceDialogue(intent.getBooleanExtra("ffta_benchmark_reference_dialogue", false))
            NativeBridge.gbaParallelZoom(intent.getBooleanExtra("ffta_benchmark_parallel", true))
            NativeBridge.gbaZoomWorkers(intent.getIntExtra("ffta_benchmark_zoom_workers", 0))
            // Frames default to 9600 and are clamped to 600..30000; the extra width is clamped to
            // 0..648 and the extra height to 0..320.
            return GameBenchmark(context, intent.getIntExtra("ffta_benchmark_frames", 9600).coerceIn(600, 30_000),
                intent.getBooleanExtra("ffta_benchmark_clock", false),
                ViewConfig(intent.getIntExtra("ffta_benchmark_extra_x", 8).coerceIn(0, ViewConfig.MAX_EXTRA_X),
                    intent.getIntExtra("ffta_benchmark_extra_y", 48).coerceIn(0, ViewConfig.MAX_EXTRA_Y),
                    intent.getBooleanExtra("ffta_benchmark_fill", false)))
        }
    }
}
