/*
 * Gives Kotlin access to the native core. It loads the two shared libraries once, checks a ROM's
 * SHA-1 and SHA-256 against two accepted pairs, and only then passes the ROM to the core. load()
 * must succeed before prepare(), and both flags are reset at every load, so a failed reload leaves
 * neither set. report() gathers device, memory, hash and native status into one text block.
 */
package com.privaza.port

import android.os.Build
import android.os.Debug
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest

object NativeBridge {
    /**
     * Null when both libraries loaded, otherwise the stack trace; tcc is loaded before
     * gba_android.
     */
    val loadError = runCatching {
        System.loadLibrary("tcc")
        System.loadLibrary("gba_android")
    }.exceptionOrNull()?.stackTraceToString()

    /**
     * Volatile so that other threads see the latest value.
     */
    @Volatile var romVerified = false
        private set

    @Volatile var compiled = false
        private set

    /**
     * Replaced with the ROM's digests on each load() that gets past the size check.
     */
    private var hashes = "Not loaded"

    /**
     * Lower-case hex with two digits per byte; masking with 0xff makes byte -1 print as "ff"
     * rather than a signed value.
     */
    private fun digest(bytes: ByteArray, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(bytes)
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

    fun load(file: File, save: File): Boolean {
        check(loadError == null) { loadError ?: "Native core unavailable" }
        romVerified = false; compiled = false
        // The size is checked before reading, so very large files are never read into memory.
        require(file.length() in 192..33_554_432L) { "Invalid ROM size" }
        val bytes = file.readBytes()
        val sha1 = digest(bytes, "SHA-1")
        val sha256 = digest(bytes, "SHA-256")
        hashes = "SHA1: $sha1\nSHA256: $sha256"
        // Both digests must match the same accepted pair; one matching hash is not enough.
        val usa = sha1 == "4ac05441f4de70a4ec3dd932116346c61b8783d9" &&
            sha256 ==
            "43fc8204c6dceee58828aebc7af0c72eb807e99f35ad641c8bb0a4fa8b6edc19"
        val europe = sha1 == "9efaf328cbbcbc830be14940e42e4b92d90dfb58" &&
            sha256 ==
            "8fab1e390cb9d5e695bfdb86e81246892e1aa8c0cb4014db8235ff76538ea632"
        require(usa || europe) { "ROM mismatch. Select an unmodified FFTA USA or Europe ROM." }
        val code = gbaLoadRom(bytes, save.absolutePath)
        // The core returns 1 on success; any other code throws with the core's status text.
        check(code == 1) { gbaStatus() }
        romVerified = true
        return true
    }

    fun prepare(): Boolean {
        check(romVerified) { "Load a verified ROM first" }
        // compiled is set before the check, so a failed prepare leaves it false.
        compiled = gbaPrepare() == 1
        check(compiled) { gbaStatus() }
        return true
    }

    external fun gbaLoadRom(bytes: ByteArray, savePath: String): Int
    external fun gbaPrepare(): Int
    external fun gbaStatus(): String
    external fun gbaTap(x: Float, y: Float, back: Boolean)
    external fun gbaSave(): Int
    external fun gbaSaveScreen(): Boolean
    external fun gbaMenuBackground(): Boolean
    external fun gbaNormalAudioReader(enabled: Boolean)
    external fun gbaPullNormalAudio(audio: ShortArray): Int
    external fun gbaPreferPerformanceCpu(): Boolean
    external fun gbaCamera(): Long
    external fun gbaCharacters(): String
    external fun gbaCharacterMetrics(enabled: Boolean)
    external fun gbaNameEntry(): Boolean
    external fun gbaParallelZoom(enabled: Boolean)
    external fun gbaBenchmarkSnapshot(load: Boolean): Int
    external fun gbaReferenceFrame(reference: Boolean)
    external fun gbaReferenceDialogue(reference: Boolean)
    external fun gbaUiProfile(enabled: Boolean, reference: Boolean)
    external fun gbaUiTimings(out: LongArray)
    external fun gbaZoomWorkers(limit: Int)
    external fun gbaVideoPalette(out: ByteBuffer, screen: Int, darken: Float, brightness: Float): Int

    external fun gbaDiagnostics(): String

    fun report(performance: String = ""): String = buildString {
        appendLine("PrivaZa Android preview")
        appendLine("Android ${Build.VERSION.RELEASE} / SDK ${Build.VERSION.SDK_INT}")
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}\nABI: ${Build.SUPPORTED_ABIS.joinToString()}")
        appendLine("ROM verified: $romVerified\n$hashes")
        appendLine("Recompiled: $compiled")
        appendLine("Native heap allocated: ${Debug.getNativeHeapAllocatedSize() / 1_048_576} MiB")
        appendLine("Java heap allocated: ${(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_048_576} MiB")
        // When the libraries failed to load, the native status calls are skipped, because the
        // external functions are not available.
        loadError?.let { appendLine("Library error: $it") }
            ?: run {
                appendLine("Status: ${gbaStatus()}")
                append(gbaDiagnostics())
            }
        append(performance)
    }

    external fun gbaFrame(
        keys: Int, extraX: Int, extraY: Int, speed: Float, sound: Boolean, audioMode: Int,
        pixels: ByteBuffer,
        audio: ShortArray,
        touch: Boolean,
        baseWidth: Float,
        uiSize: Float,
        uiLength: Float,
        screenWidth: Int,
        screenHeight: Int,
        fill: Boolean,
        ui: ByteBuffer,
        uiParams: FloatArray,
        uiBackground: ByteBuffer
    ): Int
}
